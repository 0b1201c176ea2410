/*
 * Runs the app's main screen. The user switches three sensor keys (gravity, proximity, power
 * disconnect) on or off, sees the stored duration, countdown, delay, volume, PIN and TTS state,
 * and starts the alarm flow. Every setting lives in the default SharedPreferences: toggle
 * listeners and the save methods write keys, applySettingsToViews reads them back, and
 * DelayCounter and Counter read the same keys when the alarm runs. onCreate sets up the layout, ad
 * and fields once. onResume reopens the database, rebinds every listener and refreshes the views
 * each time the screen returns, and onPause closes the database.
 */
package com.alvino.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alvino.Preferences;
import com.alvino.R;
import com.alvino.activity.countdown.CountdownActivity;
import com.alvino.database.DatenbankManager;
import com.alvino.preferences.Prefs;

public class MainActivity extends Activity {
	
	private final String TAG = "MainActivity";

	/**
	 * Used only to ask whether an accelerometer and a proximity sensor exist. It is set in
	 * initFields.
	 */
	private SensorManager mSensorManager;
	/**
	 * Opened writable in each onResume and closed in onPause, so it is open only while the screen
	 * is in the foreground.
	 */
	private SQLiteDatabase mDatenbank;

	/**
	 * The same object as this, assigned in initFields. Anonymous listeners use it where this would
	 * mean the listener itself.
	 */
	private Activity context;
	/**
	 * Assigned in initFields. Nearly every method below reads or writes it, so none of them may
	 * run before initFields.
	 */
	private SharedPreferences prefs;
	
	
	// OVERRIDDEN METHODES	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		// The layout must be set before initAdView, which looks up its AdView by id.
		setContentView(R.layout.activity_main3);
		avoidKeyboardPopUp();
		initAdView();
		// Must come before showPopUpDialogs, because the liability check reads prefs.
		initFields();
		showPopUpDialogs();
	}
    
    private void avoidKeyboardPopUp() {
		// Keyboard only open when pressed on an EditText
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}

	private void showPopUpDialogs() {
    	checkLiabilityDialog();
	}


    private void initFields() {
    	context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Loads a banner into the layout's AdView. Requests from the emulator and from one listed
	 * device id are built as test requests.
	 */
	private void initAdView()
	{
		AdView mAdView = (AdView) findViewById(R.id.adViewMain);
	    AdRequest adRequest = new AdRequest.Builder()
	        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	        .addTestDevice("D864DE06351C025184C7853655C990DD")
	        .build();
	    mAdView.loadAd(adRequest);
	    Log.d(TAG, "onCreate() - Werbung gesetzt");
	}
	
    /**
     * Shows the non-cancelable liability text on every onCreate until the user taps OK once. The
     * key defaults to true, so a fresh install sees it, and only the OK handler stores false.
     */
    private void checkLiabilityDialog()
    {
		boolean showNoLiabilityDialog = prefs.getBoolean("hint_no_liability", true);
		if (showNoLiabilityDialog)
		{
			String liability = getString(R.string.liability);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(liability)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// commit writes synchronously, so the flag is stored by the time the
						// dialog closes.
						prefs.edit().putBoolean("hint_no_liability", false).commit();
					}
				});
			final AlertDialog alert = builder.create();
			alert.show();
		}			
}

	/**
	 * Runs on first show and on every return to the screen. applySettingsToViews comes last
	 * because the sensor init methods may first force a key to false when its sensor is missing,
	 * and the toggles must then show that stored value.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// A new DatenbankManager is built on each resume, and the database it returns is closed
		// again in onPause.
		mDatenbank = new DatenbankManager(this).getWritableDatabase();
		initToggleButtonGravity();
		initToggleButtonProximity();
		initToggleButtonPowerDisconect();
		initPreferenceLayout();
		initButtonSettings();
		initButtonTTSSettings();
		initButtonActivate();
		applySettingsToViews();
	}
	
	@Override
    protected void onPause()
    {
    	super.onPause();
    	Log.d(TAG, "onPause()");
		if (mDatenbank != null)
		{
			mDatenbank.close();
			// The toast appears only when Prefs.isInDebugMode() returns true.
			if(Prefs.isInDebugMode()) Toast.makeText(this, "Datenbank geschlossen", Toast.LENGTH_SHORT).show();
		}
    }


	
	// INITIATION METHODES
	
    private void applySettingsToViews()
	{
		// Gravity sensor
		ToggleButton bt = (ToggleButton) findViewById(R.id.toggleGravity);
		// These defaults (gravity true, proximity and power false) match those in the activate
		// check, so a fresh install shows gravity on and can start at once.
		if(prefs.getBoolean("isGravitySensorSet", true))
		{
			bt.setChecked(true);
		} else {
			bt.setChecked(false);
		}

		// Proximity sensor
		bt = (ToggleButton) findViewById(R.id.toggleProximity);
		if(prefs.getBoolean("isProximitySensorSet", false))
		{
			bt.setChecked(true);
		} else {
			bt.setChecked(false);
		}

		// Disconect power cable sensor
		bt = (ToggleButton) findViewById(R.id.togglePowerDisconect);
		if(prefs.getBoolean("isPowerDisconectSet", false))
		{
			bt.setChecked(true);
		} else {
			bt.setChecked(false);
		}

		// Duration
		TextView tv = (TextView) findViewById(R.id.val_duration);
		// This text is overwritten in the TTS block below, which decides whether the row shows
		// seconds of alarm or a replay count.
		tv.setText(String.valueOf(prefs.getInt("duration", Prefs.iDuration_def)) + " " + getString(R.string.seconds));

		// Countdown
		tv = (TextView) findViewById(R.id.val_countdown);
		tv.setText(String.valueOf(prefs.getInt("countdown", Prefs.iCountdown_def)) + " " + getString(R.string.seconds));

		// Delay
		tv = (TextView) findViewById(R.id.val_delay);
		tv.setText(String.valueOf(prefs.getInt("delay", Prefs.iDelay_def)) + " " + getString(R.string.seconds));

		// Volume
		tv = (TextView) findViewById(R.id.val_volume);
		tv.setText(String.valueOf(prefs.getInt("volume", Prefs.iVolume_def)) + " %");

		// PIN
		if(!prefs.getString("pin", "0").equals("0"))
		{
			// A stored PIN of "0", which is also what a missing key yields, counts as not set.
			tv = (TextView) findViewById(R.id.val_pin);
			tv.setText(getString(R.string.set));
		}
		else
		{
			tv = (TextView) findViewById(R.id.val_pin);
			tv.setText(getString(R.string.not_set));
		}

		// TTS
		if (prefs.getBoolean("checkbox_tts_alert", false))
		{
			// With TTS on, the duration row is relabelled and shows the tts_replays count without
			// a unit. This matches saveTextInEditTextDuration, which then writes that row's entry
			// to tts_replays.
			tv = (TextView) findViewById(R.id.val_tts);
			tv.setText(getString(R.string.activated));
			
			// Replays
			tv = (TextView) findViewById(R.id.val_duration);
			tv.setText(String.valueOf(prefs.getInt("tts_replays", Prefs.iTts_replays_def)));
			tv = (TextView) findViewById(R.id.textViewDurationMain);
			tv.setText(getString(R.string.option_tts));
		}
		else 
		{
			tv = (TextView) findViewById(R.id.val_tts);
			tv.setText(getString(R.string.deactivated));

			// Duration
			tv = (TextView) findViewById(R.id.val_duration);
			tv.setText(String.valueOf(prefs.getInt("duration", Prefs.iDuration_def)) + " " + getString(R.string.seconds));
			tv = (TextView) findViewById(R.id.textViewDurationMain);
			tv.setText(getString(R.string.option_duration));
		}
	}


	/**
	 * Binds the gravity switch only if an accelerometer exists. Otherwise the switch is disabled
	 * and its key forced to false, so it can never satisfy the at-least-one-sensor check in
	 * initButtonActivate.
	 */
	private void initToggleButtonGravity()
    {
    	final ToggleButton toggleGravityBt = (ToggleButton) findViewById(R.id.toggleGravity);
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
		{
			toggleGravityBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ToggleButton bt = (ToggleButton) v;
					// A ToggleButton flips its checked state before onClick runs, so isChecked()
					// is the state the user just chose. The same holds in the proximity and power
					// listeners.
					if (bt.isChecked()) // Aktiviert
					{
						prefs.edit().putBoolean("isGravitySensorSet", true).commit();
					} 
					else // Deaktiviert
					{ 			
						prefs.edit().putBoolean("isGravitySensorSet", false).commit();
					}
				}
			});
		}
    	else
    	{
     		// Disable ToggleButton, since the sensor is not available for this API
     		toggleGravityBt.setEnabled(false);
     		prefs.edit().putBoolean("isGravitySensorSet", false).commit();
    	}
    }
    
    /**
     * Follows the same pattern as the gravity switch, for the proximity sensor.
     */
    private void initToggleButtonProximity()
    {
    	final ToggleButton toggleProximityBt = (ToggleButton) findViewById(R.id.toggleProximity);
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null)
		{
			toggleProximityBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ToggleButton bt = (ToggleButton) v;
					if (bt.isChecked()) // Aktiviert
					{
						prefs.edit().putBoolean("isProximitySensorSet", true).commit();
						// Defaults to true, so the hint appears on every enable until the hint
						// dialog stores false.
						if (prefs.getBoolean("showProximityHint", true))
						{
							showProximityHint();
						}
					} 
					else // Deaktiviert
					{ 			
						prefs.edit().putBoolean("isProximitySensorSet", false).commit();
					}
				}
			});
		}
    	else
    	{
     		// Disable ToggleButton, since the sensor is not available for this API
     		toggleProximityBt.setEnabled(false);
     		prefs.edit().putBoolean("isProximitySensorSet", false).commit();
    	}
    }

	/**
	 * Builds the dialog in code with a checkbox as its custom view. The checkbox is read only when
	 * OK is pressed, so closing the dialog any other way leaves the hint enabled.
	 */
	private void showProximityHint() 
	{
		// Build dialog
		final CheckBox checkBox = new CheckBox(this);
		checkBox.setText(getString(R.string.checkbox_do_not_show_again));

		// Create a LinearLayout to hold everything
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// Add the checkbox
		linearLayout.addView(checkBox);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(linearLayout);
		alertDialogBuilder.setTitle(getString(R.string.dialog_hint_proximity_title));
		alertDialogBuilder.setMessage(getString(R.string.dialog_hint_proximity_text));
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do not show the hint again if the checkbox is checked
				if(checkBox.isChecked()) 
				{
					prefs.edit().putBoolean("showProximityHint", false).commit();
				}
			}
		});

		// Show dialog
		alertDialogBuilder.show();
	}


	/**
	 * Unlike the other two switches, this one has no hardware check and is always enabled.
	 */
	private void initToggleButtonPowerDisconect() 
	{
    	final ToggleButton togglePowerDisconectBt = (ToggleButton) findViewById(R.id.togglePowerDisconect);
		togglePowerDisconectBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ToggleButton bt = (ToggleButton) v;
				if (bt.isChecked()) // Aktiviert
				{
					prefs.edit().putBoolean("isPowerDisconectSet", true).commit();
				} 
				else // Deaktiviert
				{ 			
					prefs.edit().putBoolean("isPowerDisconectSet", false).commit();
				}
			}
		});
	}


	private void initButtonSettings() {
		// Define layout clicks
		Button settingsBt = (Button) findViewById(R.id.buttonSettingsMain);
		settingsBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(MainActivity.this, SettingsActivity.class);
				MainActivity.this.startActivity(myIntent);
			}
		});
	}


	/**
	 * Both this first preferences row and the settings button open SettingsActivity.
	 */
	private void initPreferenceLayout() 
	{
		// Define layout clicks
		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutPreferencesFirstRow);
		ll.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(MainActivity.this, SettingsActivity.class);
					MainActivity.this.startActivity(myIntent);
				}
		});
	}


	private void initButtonTTSSettings() {
		// Define layout clicks
		Button ttsSettingsBt = (Button) findViewById(R.id.buttonTTSMain);
		ttsSettingsBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(MainActivity.this, TTSSettingsActivity.class);
				MainActivity.this.startActivity(myIntent);
			}
		});
	}


	/**
	 * Starts the alarm flow only if at least one sensor key is true, using the same defaults as
	 * applySettingsToViews. For example, gravity false, power false and proximity true passes; all
	 * three false shows the toast and stays on this screen.
	 */
	private void initButtonActivate() 
	{
		// Define layout clicks
    	Button activateBt = (Button) findViewById(R.id.buttonActivate);
    	activateBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Check if at least one sensor is activated
				if(prefs.getBoolean("isGravitySensorSet", true) != true
						&& prefs.getBoolean("isPowerDisconectSet", false) != true
						&& prefs.getBoolean("isProximitySensorSet", false) != true)
		    	{
		    		// If no sensor is selected, pop toast message and return to settings
		    		Toast.makeText(context, getString(R.string.toast_select_at_least_one_sensor), Toast.LENGTH_SHORT).show();
		    	}
		    	else
		    	{
		    		// Check if Text-To-Speech-feature is activated and Text-To-Speech-configuration is tested
					if(prefs.getBoolean("checkbox_tts_alert", false) && !prefs.getBoolean("isTtsKonfigurationTested", false))
			    	{
						// With TTS on but isTtsKonfigurationTested still false, the user goes to
						// the TTS settings instead. The countdown starts only once that key is
						// true or TTS is off.
						startTtsSettingsActivity();
			    	}
		    		else
		    		{
		    			startCountdownActivity();
		    		}
		    	}
			}

			private void startTtsSettingsActivity()
			{
				Intent intent = new Intent(MainActivity.this, TTSSettingsActivity.class);
				MainActivity.this.startActivity(intent);
			}

			private void startCountdownActivity()
			{
				Intent intent = new Intent(MainActivity.this, CountdownActivity.class);
				// FLAG_ACTIVITY_NO_HISTORY keeps CountdownActivity out of the back stack, so once
				// the user leaves it, Back does not return to it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				MainActivity.this.startActivity(intent);
			}
    	});
    }


	/**
	 * Saves the entered number, or the hint if nothing was entered, to {@link SharedPreferences}.
	 */
	public void saveTextInEditTextCountdown()
	{
		// Get text field as TextView
		EditText text = (EditText) findViewById(R.id.editTextCountdown);

		// Check if text field has entry
		if(!text.getText().toString().equals(""))
		{
			// Set value to SharedPrefs
			prefs.edit().putInt("countdown", Integer.parseInt(text.getText().toString())).commit();
		} 
		else
		{
			// Set value to SharedPrefs
			prefs.edit().putInt("countdown", Integer.parseInt(text.getHint().toString())).commit();
		}
	}
	
	/**
	 * Saves the entered number, or the hint if nothing was entered, to {@link SharedPreferences}.
	 */
	public void saveTextInEditTextDuration()
	{
		// Text and hint must both parse as an int, or Integer.parseInt throws
		// NumberFormatException. The entry, or the hint if the field is empty, goes to
		// tts_replays when TTS is on.
		EditText text = (EditText) findViewById(R.id.editTextDuration);

		// Check if text field has entry
		if(!text.getText().toString().equals(""))
		{
			// Set value to SharedPrefs
			if (prefs.getBoolean("checkbox_tts_alert", false))
			{
				// The same field feeds two keys. With checkbox_tts_alert on, typing 3 stores
				// tts_replays = 3; with it off, 3 stores duration = 3, which Counter reads as
				// seconds of alarm.
				prefs.edit().putInt("tts_replays", Integer.parseInt(text.getText().toString())).commit();
			}
			else
			{
				prefs.edit().putInt("duration", Integer.parseInt(text.getText().toString())).commit();
			}
		} 
		else
		{
			// Set value to SharedPrefs
			prefs.edit().putInt(prefs.getBoolean("checkbox_tts_alert", false) ? "tts_replays" : "duration", Integer.parseInt(text.getHint().toString())).commit();
		}
	}

	/**
	 * Saves the entered number, or the hint if nothing was entered, to {@link SharedPreferences}.
	 */
	public void saveTextInEditTextDelay()
	{
		// DelayCounter counts the stored delay down one second at a time before the alert, so a
		// value of 0 or less starts the alert at once.
		EditText text = (EditText) findViewById(R.id.editTextDelay);

		// Check if text field has entry
		if(!text.getText().toString().equals(""))
		{
			// Set value to SharedPrefs
			prefs.edit().putInt("delay", Integer.parseInt(text.getText().toString())).commit();
		} 
		else
		{
			// Set value to SharedPrefs
			prefs.edit().putInt("delay", Integer.parseInt(text.getHint().toString())).commit();
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		switch (item.getItemId()) {
			// Opens the PreferenceActivity Preferences, not the SettingsActivity that the
			// on-screen buttons open.
			case R.id.action_settings:
				Intent intent = new Intent(this, Preferences.class);
	    		startActivity(intent);
				return true;
			case R.id.action_about:
				try {
					// Shows the installed versionName. A NameNotFoundException is only printed,
					// and true is returned either way.
					Toast.makeText(this, "Version " + context.getPackageManager() .getPackageInfo(context.getPackageName(), 0).versionName, Toast.LENGTH_LONG).show();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			default:
				// Other item ids go to the framework's default handling.
				return super.onOptionsItemSelected(item);
		}
	}

}
