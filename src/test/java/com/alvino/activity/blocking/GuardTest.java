/*
 * Robolectric tests of the countdown and guard screens, run against fake sensors, audio, media
 * player, power manager and speech engine. The countdown and the delay counter run on real
 * threads. waitFor therefore sleeps and idles the main looper until a condition holds instead of
 * relying on one idle. The delay counter thread, Alert.isAlarmTriggered and
 * BlockingParams.isMonitoringActivated are static, so tearDown interrupts any counter, shuts down
 * a triggered alarm and disarms monitoring to keep them out of the next test. guard builds
 * BlockingActivity in steps so that resting accelerometer readings arrive between create and
 * start, then waits until monitoring is armed.
 */
package com.alvino.activity.blocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alvino.Alert;
import com.alvino.R;
import com.alvino.activity.countdown.CountdownActivity;
import com.alvino.activity.countdown.CountdownThread;
import com.alvino.preferences.Prefs;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {

	private Context ctx;
	private SharedPreferences prefs;
	private SensorManager sm;
	private AudioManager audio;
	private Sensor accelerometer;
	private Sensor proximity;
	/**
	 * volatile because the create listener may set it from a background thread while waitFor reads
	 * it on the test thread.
	 */
	private volatile MediaPlayer player;
	/**
	 * It is kept so a test can drive later lifecycle steps, such as pause, stop and destroy, of
	 * the screen that guard built.
	 */
	private ActivityController<BlockingActivity> guardScreen;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5f);
		shadowOf(sm).addSensor(accelerometer);
		shadowOf(sm).addSensor(proximity);
		// The device's part: the alert sound has media info, and the test sees the player made.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
	}

	@After
	public void tearDown() throws Exception {
		// The counter is interrupted and joined for up to two seconds so that it cannot start an
		// alarm during a later test.
		Thread counter = Prefs.getDelayCounterThread();
		if (counter != null) {
			counter.interrupt();
			counter.join(2000);
			Prefs.setDelayCounterThread(null);
		}
		if (Alert.isAlarmTriggered) {
			Alert.shutdownAlert(ctx);
		}
		BlockingParams.isMonitoringActivated = false;
	}

	/** Idles the main looper until the condition holds, giving real threads their time. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// This polls up to 250 times with 20 ms sleeps, about five seconds, and idles the main
		// looper each time so UI work posted by threads runs. The final assert fails the test if
		// the condition never held.
		for (int i = 0; i < 250 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	private void send(Sensor sensor, float... values) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	/** Opens the guard screen with the ring buffer at rest, and waits until it is armed. */
	private BlockingActivity guard() throws Exception {
		// Only create runs before the readings are sent, so they reach the sensor listener and
		// leave the buffer at rest when monitoring is armed.
		guardScreen = Robolectric.buildActivity(BlockingActivity.class).create();
		for (int i = 0; i < 3; i++) {
			send(accelerometer, 0, 0, 9.8f);
		}
		BlockingActivity a = guardScreen.start().resume().visible().get();
		waitFor(() -> BlockingParams.isMonitoringActivated);
		return a;
	}

	@Test
	public void countdownOpensTheGuardOrIsCancelled() throws Exception {
		// A process killed during an earlier countdown left the started flag set.
		prefs.edit().putInt("countdown", 1).putBoolean("isTimeoutCounterStarted", true).commit();
		CountdownActivity a = Robolectric.buildActivity(CountdownActivity.class).setup().get();
		TextView view = (TextView) a.findViewById(R.id.countdown_view);
		// The view is expected to show 1 and then 0 before BlockingActivity is started.
		waitFor(() -> view.getText().toString().equals("1"));
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("0", view.getText().toString());
		assertEquals(BlockingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs.getBoolean("isTimeoutCounterStarted", true));

		// A second countdown sets the flag again. Deactivating finishes the screen and clears the
		// flag, and after waiting past the 1 second countdown no guard screen has been started.
		CountdownActivity b = Robolectric.buildActivity(CountdownActivity.class).setup().get();
		assertTrue(prefs.getBoolean("isTimeoutCounterStarted", false));
		b.findViewById(R.id.button_deactivate_countdown).performClick();
		assertTrue(b.isFinishing());
		assertFalse(prefs.getBoolean("isTimeoutCounterStarted", true));
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(b).getNextStartedActivity());

		// An interrupt that arrives between two sleeps cancels the countdown too.
		prefs.edit().putInt("countdownSecondsLeft", 1).commit();
		Thread.currentThread().interrupt();
		CountdownThread.getReference(b).run();
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void armedSensorsStartOneDelayCounter() throws Exception {
		// A delay of 30 seconds keeps the counter thread waiting, so its presence can be checked
		// before any alarm sounds; keep-screen-on is expected to set FLAG_KEEP_SCREEN_ON and hold
		// a wake lock.
		prefs.edit().putInt("delay", 30).putBoolean("checkbox_keep_screen_on", true).commit();
		ActivityController<BlockingActivity> c = Robolectric.buildActivity(BlockingActivity.class).create();
		// A jolt sent before monitoring is armed starts no counter.
		send(accelerometer, 0, 0, 20f);
		assertNull(Prefs.getDelayCounterThread());
		for (int i = 0; i < 3; i++) {
			send(accelerometer, 0, 0, 9.8f);
		}
		BlockingActivity a = c.start().resume().visible().get();
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		waitFor(() -> BlockingParams.isMonitoringActivated);
		// Proximity at its maximum range of 5 and an accelerometer reading 0.1 above rest start
		// nothing; a reading 3.0 above rest starts the counter.
		send(proximity, 5f);
		send(accelerometer, 0, 0, 9.9f);
		assertNull(Prefs.getDelayCounterThread());
		send(accelerometer, 0, 0, 12.8f);
		Thread counter = Prefs.getDelayCounterThread();
		assertNotNull(counter);
		// Another trigger while the counter runs keeps the same thread, so one delay counter runs
		// at a time.
		send(accelerometer, 0, 0, 2f);
		assertSame(counter, Prefs.getDelayCounterThread());

		a.findViewById(R.id.button_deactivate).performClick();
		// With only proximity chosen, an accelerometer jolt and a close reading of 1 are ignored,
		// and the counter starts when the reading goes back to far at 5.
		prefs.edit().putBoolean("isGravitySensorSet", false).putBoolean("isProximitySensorSet", true).commit();
		guard();
		send(accelerometer, 0, 0, 20f);
		send(proximity, 1f);
		assertNull(Prefs.getDelayCounterThread());
		send(proximity, 5f);
		assertNotNull(Prefs.getDelayCounterThread());
	}

	@Test
	public void delayWarningThenLoopingAlarmForTheDuration() throws Exception {
		// A 1 second delay, a 1 second alarm and 60 % volume are stored; the stream starts at 3 so
		// that restoring it can be observed.
		prefs.edit().putInt("delay", 1).putInt("duration", 1).putInt("volume", 60).commit();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		BlockingActivity a = guard();
		TextView warning = (TextView) a.findViewById(R.id.textViewDelayWarning);
		send(accelerometer, 0, 0, 12.8f);
		waitFor(() -> warning.getVisibility() == View.VISIBLE);
		// The warning shows the hint, a newline and the seconds left, here 1.
		assertEquals(ctx.getString(R.string.hint_delay_warning) + "\n1", warning.getText().toString());

		waitFor(() -> player != null && player.isPlaying());
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// While the alarm sounds, the stream is at its maximum and the player loops at a volume of
		// 0.6, the stored 60 % as a fraction.
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(player.isLooping());
		assertEquals(0.6f, shadowOf(player).getLeftVolume(), 0.001f);
		waitFor(() -> warning.getVisibility() == View.INVISIBLE);

		// After the 1 second duration the stream returns to 3, the alarm flag clears and the
		// released player reaches END.
		waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3);
		assertFalse(Alert.isAlarmTriggered);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void ttsAlertSpeaksInsteadOfTheSound() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		// Speech alert is on with two replays, so no sound player is expected to be created.
		prefs.edit().putBoolean("checkbox_tts_alert", true).putString("tts_alert", "Go away").putInt("tts_replays", 2).putInt("volume", 100).commit();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		guard();
		send(accelerometer, 0, 0, 12.8f);
		Prefs.getDelayCounterThread().join(2000); // it ends once the TTSModule is made
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The engine's init is run by hand; only then is the alert spoken twice, with the stream
		// at its maximum and no player made.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Collections.nCopies(2, "Go away"), shadowOf(tts).getSpokenTextList());
		assertNull(player);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Idling runs the posted restore, which sets the stream back to 2 and shuts the engine
		// down.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(shadowOf(tts).isShutdown());
	}

	@Test
	public void leavingWithoutPinStopsTheAlarmAndDisarms() throws Exception {
		// A duration of 30 seconds keeps the alarm sounding when the button is pressed.
		prefs.edit().putInt("duration", 30).commit();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		BlockingActivity a = guard();
		// Without a PIN the PIN field is GONE, and the deactivate button ends guarding.
		assertEquals(View.GONE, a.findViewById(R.id.editTextInsertPIN).getVisibility());
		send(accelerometer, 0, 0, 12.8f);
		waitFor(() -> player != null && player.isPlaying());

		// Deactivating during the alarm finishes the screen, releases the player, restores the
		// stream to 4, removes the sensor listener and disarms monitoring.
		a.findViewById(R.id.button_deactivate).performClick();
		assertTrue(a.isFinishing());
		assertFalse(Alert.isAlarmTriggered);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 4);
		assertFalse(shadowOf(sm).hasListener(a));
		assertFalse(BlockingParams.isMonitoringActivated);
	}

	@Test
	public void pinLeavesOnlyWhenRightAndInterruptsTheDelayCounter() throws Exception {
		prefs.edit().putString("pin", "0000").putInt("delay", 30).commit();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		BlockingActivity a = guard();
		// With a PIN set, the deactivate button is GONE instead, so only the PIN field can end
		// guarding.
		assertEquals(View.GONE, a.findViewById(R.id.button_deactivate).getVisibility());
		send(accelerometer, 0, 0, 12.8f);
		Thread counter = Prefs.getDelayCounterThread();
		EditText pin = (EditText) a.findViewById(R.id.editTextInsertPIN);
		// A wrong PIN shows a toast as soon as it is typed. Back also shows the same toast and
		// does not finish the screen.
		pin.setText("1111");
		assertEquals(ctx.getString(R.string.toast_PIN_incorrect), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		a.onBackPressed();
		assertEquals(ctx.getString(R.string.toast_PIN_incorrect), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// The right PIN finishes the screen and interrupts the waiting counter, which ends and
		// clears its static reference while the stream is still at 7.
		pin.setText("0000");
		assertTrue(a.isFinishing());
		counter.join(2000);
		assertFalse(counter.isAlive());
		assertNull(Prefs.getDelayCounterThread());
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void powerCableStartsTheDelayCounterWhenSwitchedOn() throws Exception {
		prefs.edit().putInt("delay", 30).commit();
		guard();
		// Unplugging is ignored until isPowerDisconectSet is true; idling the main looper delivers
		// the broadcast to the receiver.
		ctx.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Prefs.getDelayCounterThread());
		prefs.edit().putBoolean("isPowerDisconectSet", true).commit();
		ctx.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(Prefs.getDelayCounterThread());
	}

	@Test
	public void screenOffRegistersTheAccelerometerAgain() throws Exception {
		prefs.edit().putInt("delay", 30).commit();
		BlockingActivity a = guard();
		// The wake lock stays held after pause, so guarding goes on with the screen off.
		guardScreen.pause(); // the screen goes off
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		sm.unregisterListener(a, accelerometer); // what the device may do when the screen goes off
		ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling for SCREEN_OFF_RECEIVER_DELAY lets the receiver's delayed step run, which
		// registers the accelerometer listener again.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(BlockingActivity.SCREEN_OFF_RECEIVER_DELAY));
		assertTrue(shadowOf(sm).hasListener(a, accelerometer));
		send(accelerometer, 0, 0, 12.8f);
		assertNotNull(Prefs.getDelayCounterThread());
		// Stopping and destroying the screen releases the wake lock.
		guardScreen.stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
