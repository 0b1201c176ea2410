/*
 * Shows the settings screen built from R.xml.preferences and wires three entries by key. One plays
 * a test of the spoken alert, and the other two open SensorSettingsActivity and
 * TTSSettingsActivity. The test reads the same tts_alert, tts_replays and volume keys that
 * DelayCounter reads, but falls back to a default text resource when no text is stored.
 */
package com.alvino;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.alvino.activity.SensorSettingsActivity;
import com.alvino.activity.TTSSettingsActivity;
import com.alvino.preferences.Prefs;
import com.alvino.tts.TTSModule;

public class Preferences extends PreferenceActivity {
	
	private Context ctx;
	private SharedPreferences prefs;

	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		ctx = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		
		// Set OnClickListeners
		Preference myPref;
		
		// Test Text-To-Speech
		myPref = findPreference("tts_test");
        // findPreference returns null for a key that is not in R.xml.preferences, and this call
        // would then throw. Each listener returns true to mark the click as handled.
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
        		// Each click builds a fresh TTSModule. For example, with nothing stored it passes
        		// R.string.pref_tts_alert_default_text, Prefs.iTts_replays_def replays and
        		// Prefs.iVolume_def percent.
        		new TTSModule(ctx, prefs.getString("tts_alert", getString(R.string.pref_tts_alert_default_text)), prefs.getInt("tts_replays", Prefs.iTts_replays_def), prefs.getInt("volume", Prefs.iVolume_def));
            	return true;
            }
        });

		// Sensor settings
		myPref = findPreference("sensor_settings");
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent(ctx, SensorSettingsActivity.class);
                startActivity(intent);
            	return true;
            }
        });

		// Text-To-Speech configuration
		myPref = findPreference("tts_alert");
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent(ctx, TTSSettingsActivity.class);
                startActivity(intent);
            	return true;
            }
        });
	}
	
}
