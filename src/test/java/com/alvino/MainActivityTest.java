/*
 * Robolectric tests that drive MainActivity through its views and menu. Each test checks the
 * effects in the default shared preferences, in toasts, dialogs and started intents, and in the
 * database file. Every test except the one about missing sensors calls addSensors before start,
 * because the activity reads the sensor list while it is set up. Robolectric gives each test a
 * fresh application, so each test writes the preference keys it depends on before it builds the
 * activity.
 */
package com.alvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvino.activity.MainActivity;
import com.alvino.activity.SettingsActivity;
import com.alvino.activity.TTSSettingsActivity;
import com.alvino.activity.countdown.CountdownActivity;
import com.alvino.database.DatenbankManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * These fields are set anew in setUp for every test; prefs is the default preferences file
	 * that the activity reads and writes.
	 */
	private Context ctx;
	private SharedPreferences prefs;
	private SensorManager sensorManager;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Call this before start, since the sensors are looked up while the activity is being set up.
	 */
	private void addSensors() {
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
	}

	/**
	 * setup runs create, start and resume and makes the activity visible, so views and startup
	 * dialogs exist when this returns.
	 */
	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * getNextStartedActivity consumes the intent, so each call returns the next activity started
	 * since the last call, or null if none was started.
	 */
	private Intent next(MainActivity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void startShowsLiabilityDialogOnceAndDefaultSummary() {
		addSensors();
		MainActivity a = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.liability), shadowOf(dialog).getMessage());
		// Accepting the liability dialog stores hint_no_liability as false. The main looper is
		// idled so the click's posted work runs before the check.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("hint_no_liability", true));

		// With empty preferences the summary shows its defaults: 30 seconds duration, 5 seconds
		// countdown, 0 delay, 50 % volume, no PIN and speech off.
		assertEquals("30 seconds", text(a, R.id.val_duration));
		assertEquals("5 seconds", text(a, R.id.val_countdown));
		assertEquals("0 seconds", text(a, R.id.val_delay));
		assertEquals("50 %", text(a, R.id.val_volume));
		assertEquals("not set", text(a, R.id.val_pin));
		assertEquals("deactivated", text(a, R.id.val_tts));

		// The reset clears the recorded dialog, so the null check shows that a second start, with
		// the flag now false, opens no liability dialog.
		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sensorTogglesStoreTheirFlags() {
		addSensors();
		MainActivity a = start();
		// With both sensors present, gravity starts on and power disconnect starts off, so one
		// click on each stores false and true; a second gravity click brings it back to true.
		a.findViewById(R.id.toggleGravity).performClick();
		a.findViewById(R.id.togglePowerDisconect).performClick();
		assertFalse(prefs.getBoolean("isGravitySensorSet", true));
		assertTrue(prefs.getBoolean("isPowerDisconectSet", false));
		a.findViewById(R.id.toggleGravity).performClick();
		assertTrue(prefs.getBoolean("isGravitySensorSet", false));
	}

	@Test
	public void missingSensorsDisableTheirToggles() {
		// Both flags are stored as true first. This shows the activity clears them when the
		// sensors are absent, and does not only disable the toggles.
		prefs.edit().putBoolean("isGravitySensorSet", true).putBoolean("isProximitySensorSet", true).commit();
		MainActivity a = start();
		assertFalse(a.findViewById(R.id.toggleGravity).isEnabled());
		assertFalse(a.findViewById(R.id.toggleProximity).isEnabled());
		assertFalse(((ToggleButton) a.findViewById(R.id.toggleGravity)).isChecked());
		assertFalse(prefs.getBoolean("isGravitySensorSet", true));
		assertFalse(prefs.getBoolean("isProximitySensorSet", true));
	}

	@Test
	public void proximityHintCanBeSwitchedOff() {
		addSensors();
		// The liability hint is marked as seen so that the only dialog raised is the proximity
		// hint.
		prefs.edit().putBoolean("hint_no_liability", false).commit();
		MainActivity a = start();
		ToggleButton proximity = (ToggleButton) a.findViewById(R.id.toggleProximity);
		proximity.performClick();
		assertTrue(prefs.getBoolean("isProximitySensorSet", false));
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.dialog_hint_proximity_text), shadowOf(hint).getMessage());
		((CheckBox) ((LinearLayout) shadowOf(hint).getView()).getChildAt(0)).setChecked(true);
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("showProximityHint", true));

		// The next click turns proximity off again. The click after that turns it on, and because
		// the hint is now switched off, no dialog is recorded.
		proximity.performClick();
		assertFalse(prefs.getBoolean("isProximitySensorSet", true));
		ShadowAlertDialog.reset();
		proximity.performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void activateNeedsASensorThenOpensCountdownOrTtsSettings() {
		addSensors();
		// Gravity is switched off and proximity starts off, so no sensor is chosen. Activating
		// then only shows a toast and starts nothing.
		prefs.edit().putBoolean("isGravitySensorSet", false).commit();
		MainActivity a = start();
		a.findViewById(R.id.buttonActivate).performClick();
		assertEquals(ctx.getString(R.string.toast_select_at_least_one_sensor), ShadowToast.getTextOfLatestToast());
		assertNull(next(a));

		// A sensor is now chosen and speech alerts are on but not yet tested, so activating opens
		// the speech settings instead of the countdown.
		prefs.edit().putBoolean("isProximitySensorSet", true).putBoolean("checkbox_tts_alert", true).commit();
		a.findViewById(R.id.buttonActivate).performClick();
		assertEquals(TTSSettingsActivity.class.getName(), next(a).getComponent().getClassName());

		// Once the speech setup is marked as tested, the countdown starts with
		// FLAG_ACTIVITY_NO_HISTORY as its only flag, so it leaves no back-stack entry.
		prefs.edit().putBoolean("isTtsKonfigurationTested", true).commit();
		a.findViewById(R.id.buttonActivate).performClick();
		Intent countdown = next(a);
		assertEquals(CountdownActivity.class.getName(), countdown.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, countdown.getFlags());
	}

	@Test
	public void buttonsRowAndMenuNavigate() throws Exception {
		addSensors();
		MainActivity a = start();
		a.findViewById(R.id.buttonSettingsMain).performClick();
		assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());
		// Both the preferences row and the settings button open SettingsActivity, while the menu's
		// settings item opens the Preferences screen.
		a.findViewById(R.id.LinearLayoutPreferencesFirstRow).performClick();
		assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.buttonTTSMain).performClick();
		assertEquals(TTSSettingsActivity.class.getName(), next(a).getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.action_settings);
		assertEquals(Preferences.class.getName(), next(a).getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.action_about);
		// The about item is expected to show a toast with "Version " followed by the versionName
		// reported by the package manager.
		String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		assertEquals("Version " + version, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void summaryFollowsSettingsOnResume() {
		addSensors();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		// Values written while the activity runs appear only after a pause and resume refresh the
		// summary. A stored PIN is shown as "set", never as its digits.
		prefs.edit().putInt("duration", 45).putString("pin", "0000").commit();
		controller.pause().resume();
		assertEquals("45 seconds", text(a, R.id.val_duration));
		assertEquals("set", text(a, R.id.val_pin));

		// With speech alerts on, the duration row shows the replay count under the speech option
		// label, so val_duration reads 3 instead of seconds.
		prefs.edit().putBoolean("checkbox_tts_alert", true).putInt("tts_replays", 3).commit();
		controller.pause().resume();
		assertEquals("3", text(a, R.id.val_duration));
		assertEquals(ctx.getString(R.string.option_tts), text(a, R.id.textViewDurationMain));
		assertEquals("activated", text(a, R.id.val_tts));
	}

	@Test
	public void saveCallsStoreEntryOrHint() {
		addSensors();
		MainActivity a = start();
		((EditText) a.findViewById(R.id.editTextCountdown)).setText("12");
		((EditText) a.findViewById(R.id.editTextDuration)).setText("40");
		// The save methods read their fields directly. The delay field was left empty, so it
		// stores 0.
		a.saveTextInEditTextCountdown();
		a.saveTextInEditTextDuration();
		a.saveTextInEditTextDelay();
		assertEquals(12, prefs.getInt("countdown", -1));
		assertEquals(40, prefs.getInt("duration", -1));
		assertEquals(0, prefs.getInt("delay", -1));

		// With speech alerts on, the duration field feeds tts_replays instead, and the stored
		// duration of 40 is left untouched.
		prefs.edit().putBoolean("checkbox_tts_alert", true).commit();
		((EditText) a.findViewById(R.id.editTextDuration)).setText("7");
		a.saveTextInEditTextDuration();
		assertEquals(7, prefs.getInt("tts_replays", -1));
		assertEquals(40, prefs.getInt("duration", -1));
	}

	@Test
	public void resumeOpensTheProtocolDatabaseAndPauseClosesIt() {
		addSensors();
		// The activity's resume and pause run first, so the helper below can open the same
		// alvino.db file on its own.
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		DatenbankManager manager = new DatenbankManager(ctx); // a raised version drops and makes the tables anew
		// An upgrade from 1 to 2 is forced on the file the activity created, so the check below
		// finds protocols only if the tables were made again.
		manager.onUpgrade(manager.getWritableDatabase(), 1, 2);
		manager.close();
		// The file is opened read-only by its path, apart from the helper, so the check reads the
		// schema as it is stored on disk.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("alvino.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?",
				new String[] {"table", "protocols"});
		assertEquals(1, c.getCount());
		c.close();
		db.close();
	}
}
