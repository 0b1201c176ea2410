/*
 * Lets the user set and try out the spoken alert, keeping every setting in the default
 * SharedPreferences. onCreate loads the ad and shows a warning until a test has been run. Each
 * onResume rebuilds every control from the stored values. The controls write back as they change,
 * except the alert text, which onPause saves. The test button reads the replay count and volume
 * back from the preferences, and its single TTSModule is closed on pause or before the next test.
 */
package com.alvino.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alvino.R;
import com.alvino.preferences.Prefs;
import com.alvino.tts.TTSModule;

import java.math.BigInteger;

public class TTSSettingsActivity extends Activity {
	/**
	 * Engine of the latest test, or null before the first one; kept so it can be closed before
	 * another test starts and when the screen pauses.
	 */
	private TTSModule tts;
	private Activity context;
	private SharedPreferences prefs;
	private static final String TAG = "TTSSettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tts_settings);
		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		loadAd();
		showToastToTestTTS();
	}
	
	private void showToastToTestTTS() {
		// Only the test button sets this flag, so the warning appears on each creation until one
		// test has been run.
		if(!prefs.getBoolean("isTtsKonfigurationTested", false)){
			Toast.makeText(this,"Please test Text To Speech before usage in surveillance mode.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG, "onResume()");
		initCheckboxTTS();
		initEditTextTTS();
		initEditTextTTSReplays();
		initSeekBarVolume();
		initButtonTTSTest();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(tts != null){
			tts.closeTTS();
		}
		// The alert text is saved only here, not on each keystroke; initEditTextTTS reads it back
		// on the next onResume.
		prefs.edit().putString("tts_alert", getTTSText()).commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.ttssettings, menu);
	    return true;
	}
	
	private String getTTSText(){
		final EditText edt = (EditText) findViewById(R.id.editTextTTSText);
		return edt.getText().toString();
	}
			
	void loadAd(){
		AdView adView = (AdView) this.findViewById(R.id.adViewTTSSettings);
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		.addTestDevice("D864DE06351C025184C7853655C990DD")
		.build();
		adView.loadAd(adRequest);
		Log.d(TAG, "onCreate() - Werbung gesetzt");
	} 
		
	private void initCheckboxTTS(){	
		final CheckBox cb = (CheckBox) findViewById(R.id.checkBoxTTSSettingsActivate);
		// Off when nothing is stored; every toggle is committed at once.
		cb.setChecked(prefs.getBoolean("checkbox_tts_alert", false));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (cb.isChecked()==true){
					prefs.edit().putBoolean("checkbox_tts_alert", true).commit();
				}else{
					prefs.edit().putBoolean("checkbox_tts_alert", false).commit();
				}
			}
		});	
	}
	
	private void initEditTextTTS(){
		final EditText edt = (EditText) findViewById(R.id.editTextTTSText);
		// Falls back to the default text from resources when no alert text is stored yet.
		edt.setText(prefs.getString("tts_alert",  getString(R.string.pref_tts_alert_default_text)));
	}
	
	private void initEditTextTTSReplays(){
		final EditText edt = (EditText) findViewById(R.id.editTextTTSReplays);
		// The stored count goes into the hint, not the text, so an empty field still stands for
		// it; afterTextChanged stores this hint back when the field is cleared.
		edt.setHint(String.valueOf(prefs.getInt("tts_replays", Prefs.iTts_replays_def)));
		edt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				int replays;
				if (s.length() == 0){
					EditText edt = (EditText) findViewById(R.id.editTextTTSReplays);
					CharSequence hint = edt.getHint();
					if (hint != null) {
						prefs.edit().putInt("tts_replays", Integer.parseInt(hint.toString())).commit();
					}
				}else{
					// BigInteger accepts any number of digits, and min clamps the value before
					// intValue, so 99999999999 becomes 2147483647 instead of wrapping around; the
					// cap of 100 then applies.
					replays= new BigInteger(s.toString()).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
					if (replays > 100){
						EditText edt = (EditText) findViewById(R.id.editTextTTSReplays);
						replays = 100;
						// setText re-enters afterTextChanged with "100", which is not above 100,
						// so the nested pass just stores 100 and the recursion ends.
						edt.setText(String.valueOf(replays));
						Toast toast = Toast.makeText(context, getString(R.string.toast_too_many_tts_replays), Toast.LENGTH_SHORT);
						toast.show();
					}
					prefs.edit().putInt("tts_replays", replays).commit();
				}
			}
		});
	}

	/**
	 * Updates the label on every progress step but commits the volume only when the touch ends, so
	 * seekBarVolume carries the last progress between the two callbacks.
	 */
	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener{
		TextView seekBarText;
		int seekBarVolume;
	
		SeekBarListener(){
			super();
			seekBarText = (TextView) findViewById(R.id.textViewSeekBarValue);
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			prefs.edit().putInt("volume", seekBarVolume).commit();
			String text = seekBarVolume + "%";
			seekBarText.setText(text);	
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		
			seekBarVolume  = progress;
			String text = seekBarVolume + "%";
			seekBarText.setText(text);	
		}	
	}

	private void initSeekBarVolume(){

		int progress = prefs.getInt("volume", Prefs.iVolume_def);

		SeekBar seek = (SeekBar) findViewById(R.id.seekBarVolumeTTSSettings);
		TextView tv= (TextView) findViewById(R.id.textViewSeekBarValue);
			
		// setProgress runs before the listener is attached, so restoring the stored volume neither
		// fires onProgressChanged nor writes back; the label is therefore set by hand.
		seek.setProgress(progress);
		tv.setText(progress + "%");
		seek.setOnSeekBarChangeListener(new SeekBarListener());
	}
		
	private void initButtonTTSTest(){
		Button testTTSBt = (Button)findViewById(R.id.buttonTestTTS);
		testTTSBt.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The replay count and volume come from the stored values, while the text comes from
			// the current field. An earlier test's engine is closed first.
			if(tts != null){
				tts.closeTTS();
			}
			tts = new TTSModule(context, getTTSText(), prefs.getInt("tts_replays", Prefs.iTts_replays_def), prefs.getInt("volume", Prefs.iVolume_def));
			prefs.edit().putBoolean("isTtsKonfigurationTested", true).commit();
			}
		});
	}				
}
