/*
 * Settings screen that reads every value from the default shared preferences and writes each
 * change back with commit as soon as it happens. On every resume the views are set up again from
 * the stored values: numeric fields show the stored value as their hint, an emptied field falls
 * back to that hint, and typed numbers are capped with a toast. The TTS checkbox decides whether
 * the duration field or the TTS replay field is visible. Two PIN fields store a four-character PIN
 * only when both match, with "0" meaning no PIN. A button opens SensorSettingsActivity.
 */
package com.alvino.activity;

import android.app.Activity;
import android.content.Intent;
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

import java.math.BigInteger;

public class SettingsActivity extends Activity {
	private SharedPreferences prefs;
	private Activity context;
	private final String TAG = "SettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		context = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		loadAd();
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume()");

		// Setup runs in onResume rather than onCreate, so the hints reflect values changed
		// elsewhere while the screen was in the background.
		initEditTextCountdown();
		initEditTextDelay();
		initEditTextDuration();
		initSeekBarVolume();
		initCheckboxTTS();
		initEditTextPIN();
		initButtonSensorSettings();
		initEditTextTTSReplays();
		// Must run after the init calls: these methods overwrite the hints that
		// initEditTextDuration and initEditTextTTSReplays set, clearing the hint of the hidden
		// field.
		if (prefs.getBoolean("checkbox_tts_alert", false))
			deactivateWhenTTSActivated();
		else
			activateWhenTTSDeactivated();


	}

	/**
	 * Called only from onCreate, so the ad is requested once per activity instance and not on
	 * every resume.
	 */
	void loadAd() {
		// Werbung für diese Activity laden
		AdView adView = (AdView) this.findViewById(R.id.adViewSettings);
		// Erstellen einer Ad-Anfrage mit dem Hinzufuegen des
		// Testgeraetekennzeichens
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR) // Emulator
				.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
				.build();

		adView.loadAd(adRequest);

		Log.d(TAG, "onCreate() - Werbung gesetzt");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	private void initEditTextDuration() {
		EditText edt = (EditText) this.findViewById(R.id.editTextDuration);
		edt.setHint(String.valueOf(prefs.getInt("duration", Prefs.iDuration_def)));

		edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// An emptied field keeps the stored value by parsing the hint, which holds the
				// previously stored number.
				if (editable.length() == 0) {
					EditText edt = (EditText) findViewById(R.id.editTextDuration);
					CharSequence hint = edt.getHint();
					if (hint != null) {
						prefs.edit()
								.putInt("duration",
										Integer.parseInt(hint.toString()))
								.commit();
					}
				} else {

					// Parsing through BigInteger and taking the minimum with Integer.MAX_VALUE
					// keeps long digit strings from overflowing: "99999999999" becomes 2147483647
					// and is then capped to 120.
					int seconds = new BigInteger(editable.toString()).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
					if (seconds > 120) {
						EditText edt = (EditText) findViewById(R.id.editTextDuration);
						seconds = 120;
						// setText runs this watcher again with "120", which passes the cap and
						// stores it; the outer call then stores the same value.
						edt.setText(String.valueOf(seconds));
						Toast.makeText(context, getString(R.string.toast_too_many_seconds_countdown), Toast.LENGTH_SHORT)
								.show();
					}
					prefs.edit().putInt("duration", seconds).commit();

				}
			}
		});

	}


	/**
	 * Same pattern as the duration field, with a cap of 100 replays.
	 */
	private void initEditTextTTSReplays() {
		EditText edt = (EditText) this.findViewById(R.id.editTextTTSReplaySettings);
		edt.setHint(String.valueOf(prefs.getInt("tts_replays", Prefs.iTts_replays_def)));

		edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() == 0) {
					EditText edt = (EditText) findViewById(R.id.editTextTTSReplaySettings);
					CharSequence hint = edt.getHint();
					if (hint != null) {
						prefs.edit()
								.putInt("tts_replays",
										Integer.parseInt(hint.toString()))
								.commit();
					}
				} else {

					int replays = new BigInteger(editable.toString()).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
					if (replays > 100) {
						EditText edt = (EditText) findViewById(R.id.editTextTTSReplaySettings);
						replays = 100;
						edt.setText(String.valueOf(replays));
						Toast.makeText(context, getString(R.string.toast_too_many_tts_replays), Toast.LENGTH_SHORT)
								.show();
					}
					prefs.edit().putInt("tts_replays", replays).commit();

				}
			}
		});

	}

	/**
	 * Same pattern as the duration field, with a cap of 120 seconds.
	 */
	private void initEditTextCountdown() {
		EditText edt = (EditText) this.findViewById(R.id.editTextCountdown);
		edt.setHint(String.valueOf(prefs.getInt("countdown", Prefs.iCountdown_def)));

		edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() == 0) {
					EditText edt = (EditText) findViewById(R.id.editTextCountdown);
					CharSequence hint = edt.getHint();
					if (hint != null) {
						prefs.edit()
								.putInt("countdown",
										Integer.parseInt(hint.toString()))
								.commit();

					}
				} else {

					int seconds = new BigInteger(editable.toString()).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
					if (seconds > 120) {
						EditText edt = (EditText) findViewById(R.id.editTextCountdown);
						seconds = 120;
						edt.setText(String.valueOf(seconds));
						Toast.makeText(context,
								getString(R.string.toast_too_many_seconds_countdown),
								Toast.LENGTH_SHORT).show();
					}
					prefs.edit().putInt("countdown", seconds).commit();

				}
			}
		});
	}

	/**
	 * Same pattern as the duration field, with a cap of 30 seconds.
	 */
	private void initEditTextDelay() {
		EditText edt = (EditText) this.findViewById(R.id.editTextDelay);
		edt.setHint(String.valueOf(prefs.getInt("delay", Prefs.iDelay_def)));

		edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() == 0) {
					EditText edt = (EditText) findViewById(R.id.editTextDelay);
					CharSequence hint = edt.getHint();
					if (hint != null) {
						prefs.edit()
								.putInt("delay", Integer.parseInt(hint.toString()))
								.commit();

					}
				} else {
					int seconds = new BigInteger(editable.toString()).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
					if (seconds > 30) {
						EditText edt = (EditText) findViewById(R.id.editTextDelay);
						seconds = 30;
						edt.setText(String.valueOf(seconds));
						Toast.makeText(context,
								getString(R.string.toast_too_many_seconds_delay),
								Toast.LENGTH_SHORT).show();
					}
					prefs.edit().putInt("delay", seconds).commit();

				}
			}
		});
	}

	private void initEditTextPIN() {

		EditText edt1 = (EditText) this.findViewById(R.id.editTextPin1);
		EditText edt2 = (EditText) this.findViewById(R.id.editTextPin2);
		String pinAsStr = prefs.getString("pin", "0");
		// The text is filled before the watchers are attached, so this first fill does not write
		// the PIN back.
		if (!pinAsStr.equals("0")) {
			edt1.setText(pinAsStr);
			edt2.setText(pinAsStr);
		} else {
			edt1.setText("");
			edt2.setText("");
		}

		// The first field can only reset the PIN to "0"; storing a PIN happens only through the
		// watcher on the second field.
		edt1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() == 0) {
					prefs.edit().putString("pin", "0").commit();
				} else if (editable.length() < 4) {
					prefs.edit().putString("pin", "0").commit();
				}

			}
		});

		// The confirming field decides when a PIN is stored, because only it compares both fields.
		edt2.addTextChangedListener(new TextChangedListener());

	}

	private void initSeekBarVolume() {
		int progress = prefs.getInt("volume", Prefs.iVolume_def);
		SeekBar seek = (SeekBar) findViewById(R.id.seekBarVolumeSettings);
		TextView tv = (TextView) findViewById(R.id.textViewSeekBarValue);

		// Set before the listener is attached, so this initial progress is not written back.
		seek.setProgress(progress);
		tv.setText(progress + "%");

		seek.setOnSeekBarChangeListener(new SeekBarListener());
	}

	private void initCheckboxTTS() {
		CheckBox cb = (CheckBox) findViewById(R.id.checkBoxSettingsTTS);
		cb.setChecked(prefs.getBoolean("checkbox_tts_alert", false));
		// cb is the enclosing local, which the anonymous class may read because it is never
		// reassigned.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (cb.isChecked()) {
					prefs.edit().putBoolean("checkbox_tts_alert", true)
							.commit();
					deactivateWhenTTSActivated();
				} else {
					prefs.edit().putBoolean("checkbox_tts_alert", false)
							.commit();
					activateWhenTTSDeactivated();
				}
			}
		});
	}

	/**
	 * INVISIBLE hides the TTS-off views but keeps their layout space, so the other rows do not
	 * shift.
	 */
	private void deactivateWhenTTSActivated() {
		EditText edtDuration = (EditText) findViewById(R.id.editTextDuration);
		TextView tvDuration = (TextView) findViewById(R.id.textViewDuration);
		EditText edtTTSReplays = (EditText) findViewById(R.id.editTextTTSReplaySettings);
		TextView tvTTSReplays = (TextView) findViewById(R.id.textViewTTSReplaySettings);

		tvDuration.setEnabled(false);
		tvDuration.setVisibility(View.INVISIBLE);
		edtDuration.setHint("");
		edtDuration.setEnabled(false);
		edtDuration.setVisibility(View.INVISIBLE);

		tvTTSReplays.setEnabled(true);
		tvTTSReplays.setVisibility(View.VISIBLE);

		edtTTSReplays.setEnabled(true);
		edtTTSReplays.setHint(String.valueOf(prefs.getInt("tts_replays", Prefs.iTts_replays_def)));
		edtTTSReplays.setVisibility(View.VISIBLE);

	}

	/**
	 * Mirror of deactivateWhenTTSActivated: hides the replay field and clears its hint, then shows
	 * the duration field with its stored value as hint.
	 */
	private void activateWhenTTSDeactivated() {
		EditText edtDuration = (EditText) findViewById(R.id.editTextDuration);
		TextView tvDuration = (TextView) findViewById(R.id.textViewDuration);
		EditText edtTTSReplays = (EditText) findViewById(R.id.editTextTTSReplaySettings);
		TextView tvTTSReplays = (TextView) findViewById(R.id.textViewTTSReplaySettings);

		tvTTSReplays.setEnabled(false);
		tvTTSReplays.setVisibility(View.INVISIBLE);
		edtTTSReplays.setHint("");
		edtTTSReplays.setEnabled(false);
		edtTTSReplays.setVisibility(View.INVISIBLE);

		tvDuration.setEnabled(true);
		tvDuration.setVisibility(View.VISIBLE);
		edtDuration.setEnabled(true);
		edtDuration.setVisibility(View.VISIBLE);
		edtDuration.setHint(String.valueOf(prefs.getInt("duration", Prefs.iDuration_def)));
	}

	/**
	 * Watcher for the second PIN field; edt is looked up when the watcher is created, which
	 * happens after setContentView.
	 */
	private class TextChangedListener implements TextWatcher {
		EditText edt = (EditText) findViewById(R.id.editTextPin1);

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (editable.length() == 0) {
				prefs.edit().putString("pin", "0").commit();
			} else if (editable.length() < 4 && edt.getText().toString().length() < 3) {
				prefs.edit().putString("pin", "0").commit();
				Toast.makeText(context,
						getString(R.string.toast_PIN_need_four_digits),
						Toast.LENGTH_SHORT).show();

			} else if (editable.length() == 4) {
				// Stored only at exactly four characters with both fields equal; a fifth character
				// matches no branch and changes nothing.
				if (isPinCorrect()) {

					prefs.edit().putString("pin", editable.toString()).commit();
				} else {
					Toast.makeText(context,
							getString(R.string.toast_PIN_not_confirmed),
							Toast.LENGTH_SHORT).show();

				}

			}

		}
	}

	private void initButtonSensorSettings() {
		Button sensorSettingsBt = (Button) findViewById(R.id.buttonSensorSettings);
		sensorSettingsBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(SettingsActivity.this,
						SensorSettingsActivity.class);
				startActivity(myIntent);

			}

		});
	}

	/**
	 * The label follows every move, but the volume is stored only when the user releases the
	 * thumb.
	 */
	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		TextView seekBarText = (TextView) findViewById(R.id.textViewSeekBarValue);
		int seekBarVolume;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			prefs.edit().putInt("volume", seekBarVolume).commit();
			seekBarText.setText(seekBarVolume + "%");

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			seekBarVolume = progress;
			seekBarText.setText(seekBarVolume + "%");

		}
	}

	/**
	 * Plain string comparison, so two empty fields count as matching.
	 */
	private boolean isPinCorrect() {
		EditText edt1 = (EditText) findViewById(R.id.editTextPin1);
		EditText edt2 = (EditText) findViewById(R.id.editTextPin2);

		return edt1.getText().toString().equals(edt2.getText().toString());
	}

	/**
	 * Speichert die PIN
	 *
	 * @return false, wenn die PIN nicht bestätigt wurde oder zu kurz ist
	 */
	public boolean savePin() {

		// Outcomes: if the fields differ, false. If both are empty, the PIN is cleared to 0 and
		// the result is true. One to three characters gives false. Four or more are stored as
		// text, leading zeros kept, and give true.
		if (isPinCorrect()) {
			EditText edt1 = (EditText) findViewById(R.id.editTextPin1);
			String pinAsStr = edt1.getText().toString();
			// Only the first field is measured here; equality with the second was established
			// above.
			if (pinAsStr.length() < 4) {
				if (pinAsStr.length() == 0) {
					prefs.edit().putString("pin", "0").commit();
				} else {
					Toast.makeText(context,
							getString(R.string.toast_PIN_need_four_digits),
							Toast.LENGTH_SHORT).show();
					return false;
				}
			} else {
				prefs.edit().putString("pin", pinAsStr).commit();
			}

		} else {
			Toast.makeText(context,
					getString(R.string.toast_PIN_not_confirmed),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

}
