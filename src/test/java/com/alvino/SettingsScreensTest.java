/*
 * Robolectric tests for SettingsActivity, SensorSettingsActivity, TTSSettingsActivity and the
 * Preferences list. Each test drives views by typing, clicking and dragging seek bars, then checks
 * stored preference values, toasts, visibility, started activities and spoken text. The screens
 * save while text changes or when a seek bar is released, so the helpers type and drag are what
 * trigger those saves. spokenAfterInit signals success on the latest speech engine and only then
 * reads what it spoke. Fake sensors and language availability are set up before an activity is
 * built, because the screens read them during setup.
 */
package com.alvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvino.activity.SensorSettingsActivity;
import com.alvino.activity.SettingsActivity;
import com.alvino.activity.TTSSettingsActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private Context ctx;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * The screens store values as the text changes, so setting the text is enough to save.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags the seek bar to progress and lifts the finger. */
	private static void drag(Activity a, int id, int progress) {
		// setProgress alone only reports a change in progress; the explicit onStopTrackingTouch
		// call runs the save that the screens perform on release.
		SeekBar seek = (SeekBar) a.findViewById(id);
		seek.setProgress(progress);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
	}

	/** Lets the engine report ready, for the default language, and returns what it spoke. */
	private static List<String> spokenAfterInit() {
		// This takes the most recent engine, so call it right after the click or screen start that
		// created one.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Reporting SUCCESS runs the activity's own init listener; the spoken list is read only
		// after that listener has returned.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadowOf(tts).getSpokenTextList();
	}

	@Test
	public void numberFieldsStoreTypedValuesCappedOrTheHint() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// These are parallel arrays with one entry per number field: its view id, preference key,
		// upper cap, the toast for going past the cap, and the value stored when the field is
		// emptied.
		int[] ids = {R.id.editTextCountdown, R.id.editTextDelay, R.id.editTextDuration, R.id.editTextTTSReplaySettings};
		String[] keys = {"countdown", "delay", "duration", "tts_replays"};
		int[] caps = {120, 30, 120, 100};
		// Duration shares the countdown's too-many-seconds text, so both entries expect the same
		// toast.
		int[] toasts = {R.string.toast_too_many_seconds_countdown, R.string.toast_too_many_seconds_delay,
				R.string.toast_too_many_seconds_countdown, R.string.toast_too_many_tts_replays};
		int[] hints = {5, 0, 30, 1};
		for (int i = 0; i < ids.length; i++) {
			// The replay field is shown only after speech alerts are switched on.
			if (ids[i] == R.id.editTextTTSReplaySettings) {
				a.findViewById(R.id.checkBoxSettingsTTS).performClick(); // shows the replay field
			}
			type(a, ids[i], "9");
			assertEquals(9, prefs.getInt(keys[i], -1));
			// 99999999999 is beyond the int range. The field is expected to be rewritten to its
			// cap, for example 120 for the countdown, with the cap stored and a toast shown.
			type(a, ids[i], "99999999999");
			assertEquals(String.valueOf(caps[i]), text(a, ids[i]));
			assertEquals(caps[i], prefs.getInt(keys[i], -1));
			assertEquals(ctx.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			// Clearing a field stores its default, for example 5 for the countdown or 1 for
			// replays, and does not keep the previous 9.
			type(a, ids[i], "");
			assertEquals(hints[i], prefs.getInt(keys[i], -1));
		}
	}

	@Test
	public void volumeAndTtsSwitch() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((SeekBar) a.findViewById(R.id.seekBarVolumeSettings)).setProgress(70);
		assertEquals("70%", text(a, R.id.textViewSeekBarValue));
		assertFalse(prefs.contains("volume"));
		drag(a, R.id.seekBarVolumeSettings, 70);
		assertEquals(70, prefs.getInt("volume", -1));

		// Switching speech alerts on hides the duration field as INVISIBLE, which keeps its space,
		// and shows the replay field; switching off reverses both.
		a.findViewById(R.id.checkBoxSettingsTTS).performClick();
		assertTrue(prefs.getBoolean("checkbox_tts_alert", false));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.editTextDuration).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.editTextTTSReplaySettings).getVisibility());
		a.findViewById(R.id.checkBoxSettingsTTS).performClick();
		assertFalse(prefs.getBoolean("checkbox_tts_alert", true));
		assertEquals(View.VISIBLE, a.findViewById(R.id.editTextDuration).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.editTextTTSReplaySettings).getVisibility());
	}

	@Test
	public void pinFieldsAndSavePin() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// A PIN is saved once both fields match. After this mismatch a toast appears and pin stays
		// "0", the value that is stored when no PIN is entered.
		type(a, R.id.editTextPin1, "0000");
		type(a, R.id.editTextPin2, "1235");
		assertEquals(ctx.getString(R.string.toast_PIN_not_confirmed), ShadowToast.getTextOfLatestToast());
		assertEquals("0", prefs.getString("pin", "0"));
		assertFalse(a.savePin());
		type(a, R.id.editTextPin2, "0000");
		assertEquals("0000", prefs.getString("pin", "0"));
		// Changing the first field after a match breaks the agreement, and the stored PIN falls
		// back to "0" at once, before the second field changes.
		type(a, R.id.editTextPin1, "12");
		assertEquals("0", prefs.getString("pin", "-1"));
		// A field holding fewer than four digits triggers the toast saying four are needed.
		type(a, R.id.editTextPin2, "1");
		assertEquals(ctx.getString(R.string.toast_PIN_need_four_digits), ShadowToast.getTextOfLatestToast());

		// Both fields now read "12", so they agree but are too short, and savePin returns false.
		type(a, R.id.editTextPin2, "12");
		assertFalse(a.savePin());
		type(a, R.id.editTextPin1, "0123");
		type(a, R.id.editTextPin2, "0123");
		// pin is reset to "0" first, so the true result and the stored "0123" come from savePin
		// itself and not from the text watchers.
		prefs.edit().putString("pin", "0").commit();
		assertTrue(a.savePin());
		assertEquals("0123", prefs.getString("pin", "0"));
		// A newly built screen fills the first field from the stored PIN.
		assertEquals("0123", text(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.editTextPin1));
		// Two empty fields count as valid: savePin returns true and replaces the stored "9999"
		// with "0".
		type(a, R.id.editTextPin1, "");
		type(a, R.id.editTextPin2, "");
		prefs.edit().putString("pin", "9999").commit();
		assertTrue(a.savePin());
		assertEquals("0", prefs.getString("pin", "-1"));

		a.findViewById(R.id.buttonSensorSettings).performClick();
		assertEquals(SensorSettingsActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sensorSettingsSensitivityAndSensorTest() {
		// A stored sensitivity of 2.0 is expected to place the seek bar at 60, and a drag to 90 is
		// expected to show and store 0.50, so more progress gives a smaller value.
		prefs.edit().putFloat("gravitiy_sensitivity", 2.0f).commit();
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// With a maximum range of 5, a reading of 5 is expected to count as far and a reading of 1
		// as close.
		shadowOf(proximity).setMaximumRange(5f);
		shadowOf(sm).addSensor(accelerometer);
		shadowOf(sm).addSensor(proximity);
		SensorSettingsActivity a = Robolectric.buildActivity(SensorSettingsActivity.class).setup().get();
		assertEquals(60, ((SeekBar) a.findViewById(R.id.seekBarGravitySensorSensitivity)).getProgress());
		drag(a, R.id.seekBarGravitySensorSensitivity, 90);
		assertEquals("0.50", text(a, R.id.textViewGravitiyValueX));
		assertEquals(0.5f, prefs.getFloat("gravitiy_sensitivity", -1), 0.0001f);

		// Three readings at rest, 9.8 on the z axis, give the test a resting baseline before the
		// sensor test is switched on.
		for (int i = 0; i < 3; i++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
		}
		ToggleButton test = (ToggleButton) a.findViewById(R.id.toggleButtonSensorTest);
		test.performClick();
		// At sensitivity 0.5, a rise of 0.1 over rest shows no toast. A rise of 3.0 shows the
		// alarm toast and switches the test toggle off.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.9f}).build());
		assertNull(ShadowToast.getTextOfLatestToast());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 12.8f}).build());
		assertEquals("Alarm wurde getriggert.", ShadowToast.getTextOfLatestToast());
		assertFalse(test.isChecked());

		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
		assertEquals(ctx.getString(R.string.proximity_sensor_far), text(a, R.id.textViewProxSensorTest));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {1f}).build());
		assertEquals(ctx.getString(R.string.proximity_sensor_close), text(a, R.id.textViewProxSensorTest));
	}

	@Test
	public void ttsSettingsStoreTheirFields() {
		ActivityController<TTSSettingsActivity> c = Robolectric.buildActivity(TTSSettingsActivity.class).setup();
		TTSSettingsActivity a = c.get();
		// The first opening shows a reminder to test speech. After the test button has been
		// pressed, a newly built screen shows no toast.
		assertTrue(ShadowToast.showedToast("Please test Text To Speech before usage in surveillance mode."));
		assertEquals(ctx.getString(R.string.pref_tts_alert_default_text), text(a, R.id.editTextTTSText));
		a.findViewById(R.id.checkBoxTTSSettingsActivate).performClick();
		assertTrue(prefs.getBoolean("checkbox_tts_alert", false));
		// The replay field is capped at 100, both in its text and in the stored value.
		type(a, R.id.editTextTTSReplays, "99999999999");
		assertEquals("100", text(a, R.id.editTextTTSReplays));
		assertEquals(100, prefs.getInt("tts_replays", -1));
		drag(a, R.id.seekBarVolumeTTSSettings, 30);
		assertEquals(30, prefs.getInt("volume", -1));
		// The alert text is stored when the screen pauses, not while it is typed.
		type(a, R.id.editTextTTSText, "Hands off");
		c.pause();
		assertEquals("Hands off", prefs.getString("tts_alert", null));

		a.findViewById(R.id.buttonTestTTS).performClick();
		ShadowToast.reset();
		Robolectric.buildActivity(TTSSettingsActivity.class).setup();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void ttsTestSpeaksTheFieldAtTheVolumeOrNothingForAnUnsupportedLanguage() {
		// Three replays at 40 % volume are stored, and the music stream starts at 2 so that any
		// change is visible.
		prefs.edit().putInt("tts_replays", 3).putInt("volume", 40).commit();
		AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		TTSSettingsActivity a = Robolectric.buildActivity(TTSSettingsActivity.class).setup().get();
		type(a, R.id.editTextTTSText, "Stop");

		// With no language available for the default locale, nothing is spoken and the stream
		// stays at 2, yet the configuration is still marked as tested.
		a.findViewById(R.id.buttonTestTTS).performClick();
		assertTrue(prefs.getBoolean("isTtsKonfigurationTested", false));
		assertTrue(spokenAfterInit().isEmpty());
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Once the default locale is available, the field text is spoken once per replay and the
		// stream is set to 40 % of its maximum, truncated; a maximum of 15 would give 6.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		a.findViewById(R.id.buttonTestTTS).performClick();
		assertEquals(Collections.nCopies(3, "Stop"), spokenAfterInit());
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals((int) (max * 0.4f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void preferencesEntriesSpeakOpenAndStore() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		prefs.edit().putInt("tts_replays", 2).commit();
		// Robolectric shows the preference screen as a list, so onItemClick at positions 0 to 3
		// stands for taps on its first four entries.
		Preferences a = Robolectric.buildActivity(Preferences.class).setup().get();
		PreferenceScreen screen = a.getPreferenceScreen();
		// Entry 0 speaks the default alert text twice, once for each stored replay.
		screen.onItemClick(null, null, 0, 0);
		assertEquals(Collections.nCopies(2, ctx.getString(R.string.pref_tts_alert_default_text)), spokenAfterInit());
		screen.onItemClick(null, null, 1, 0);
		assertEquals(SensorSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		screen.onItemClick(null, null, 2, 0);
		assertEquals(TTSSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Entry 3 is the keep-screen-on checkbox, and one tap stores true.
		screen.onItemClick(null, null, 3, 0);
		assertTrue(prefs.getBoolean("checkbox_keep_screen_on", false));
	}
}
