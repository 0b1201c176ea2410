/*
 * Lets the user tune and try the accelerometer trigger and check the proximity sensor. The
 * activity registers itself for both sensors in onResume and unregisters in onPause, so
 * onSensorChanged runs only while the activity is in the foreground. Every accelerometer sample
 * goes into a three-slot ring buffer per axis. While the toggle button has testing switched on,
 * each sample is compared with the buffer average, and a deviation beyond the stored sensitivity
 * shows a toast and switches testing off. The seek bar writes that sensitivity to the default
 * shared preferences under the same key the test reads.
 */
package com.alvino.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alvino.R;
import com.alvino.preferences.Prefs;

public class SensorSettingsActivity extends Activity implements SensorEventListener {
	private float[] averageGSensorValues; // "speichert" den Durchschnitt der
											// Gravitätssensor Werte

	private SharedPreferences prefs;
	private SensorManager sensorManager;
	private boolean testSensor;
	public final static int SCREEN_OFF_RECEIVER_DELAY = 500;

	Thread timeoutCounterThread;

	Thread delayCounterThread;

	/**
	 * Three rows, one per axis (x, y, z), each holding the last three accelerometer samples;
	 * ringspeicherPT is the column the next sample overwrites and cycles 0, 1, 2.
	 */
	private float[][] ringspeicherGSensor;
	private int ringspeicherPT;
	private Activity context;
	/**
	 * Reread from the preferences on every tested sample, so a seek bar change takes effect
	 * without restarting the test.
	 */
	private float sensitivity;
	private final String TAG = "BlockingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_settings);

		context = this;

		AdView adView = (AdView) this.findViewById(R.id.adViewSensorSettings);
		// Erstellen einer Ad-Anfrage mit dem Hinzufuegen des
		// Testgeraetekennzeichens
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR) // Emulator
				.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
				.build();
		adView.loadAd(adRequest);
		Log.d(TAG, "onCreate() - Werbung gesetzt");

		testSensor = false;

		ringspeicherGSensor = new float[3][3];
		ringspeicherPT = 0;
		averageGSensorValues = new float[3];
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		initSeekBarGravitySensorSesitivity();
		initToggleButtonSensorTest();

	}

	protected void onResume() {
		super.onResume();
		// The casts work because the activity itself implements SensorEventListener; this
		// registration and the removal in onPause must stay paired.
		sensorManager.registerListener((SensorEventListener) context,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

		sensorManager.registerListener((SensorEventListener) context,
				sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = 0;
		float y = 0;
		float z = 0;

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Lineare Beschleunigung x, y und z Werten werden uebergeben
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];
			// Einzelne Achsenwerte werden in einem Ringspeicher ablegt
			ringspeicherGSensor[0][ringspeicherPT] = x;
			ringspeicherGSensor[1][ringspeicherPT] = y;
			ringspeicherGSensor[2][ringspeicherPT] = z;
			// Advance modulo the row length of three, so after column 2 the next sample goes to
			// column 0.
			ringspeicherPT = (ringspeicherPT + 1)
					% ringspeicherGSensor[0].length;
			// The buffer is filled on every sample even while testing is off, so the average
			// already covers three real readings when the toggle is switched on.
			if (testSensor) {
				// Berechnet den Durchschnittwert der Achsbewegungen
				for (int i = 0; i < 3; i++)
					averageGSensorValues[i] = (ringspeicherGSensor[i][0]
							+ ringspeicherGSensor[i][1] + ringspeicherGSensor[i][2]) / 3;
				// Reagiert auf eine Bewegung, die um mehr als die eingestellte
				// Empfindlichkeit vom Durchschnitt abweicht
				sensitivity = prefs.getFloat("gravitiy_sensitivity", Prefs.fGravitySensitivity_def);
				// The average includes the current sample: with earlier x readings 0 and 0 and a
				// new x of 3, the average is 1 and the deviation is 2, which triggers at a
				// sensitivity of 1.5 but not at 2.5.
				if (x > averageGSensorValues[0] + sensitivity
						|| x < averageGSensorValues[0] - sensitivity
						|| y > averageGSensorValues[1] + sensitivity
						|| y < averageGSensorValues[1] - sensitivity
						|| z > averageGSensorValues[2] + sensitivity
						|| z < averageGSensorValues[2] - sensitivity) {
					Toast.makeText(context, "Alarm wurde getriggert.",
							Toast.LENGTH_SHORT).show();
					ToggleButton toggleSensorTestBt = (ToggleButton) this.findViewById(R.id.toggleButtonSensorTest);
					// setChecked does not go through the button's click listener, so the flag has
					// to be cleared here as well, or the test would keep firing.
					toggleSensorTestBt.setChecked(false);
					testSensor = false;
				}

			}
		}
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			x = event.values[0];
			TextView txt = (TextView) this.findViewById(R.id.textViewProxSensorTest);

			// A reading at or beyond the sensor's maximum range counts as far; anything smaller
			// counts as close.
			if (x >= event.sensor.getMaximumRange()) {
				txt.setText(getString(R.string.proximity_sensor_far));

			} else {
				txt.setText(getString(R.string.proximity_sensor_close));
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void initSeekBarGravitySensorSesitivity() {
		SeekBar seek = (SeekBar) this.findViewById(R.id.seekBarGravitySensorSensitivity);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			TextView seekBarText = (TextView) findViewById(R.id.textViewGravitiyValueX);
			int seekBarValue;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Same mapping as onProgressChanged, for example progress 60 gives (100 - 60) / 20
				// = 2.00, so the release stores the value already written.
				float value = (100-seekBarValue) / 20.0f;
				seekBarText.setText(String.format("%1.2f", value));
				prefs.edit().putFloat("gravitiy_sensitivity", value).commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				seekBarValue = progress;
				// Fortschritt 0..100 entspricht einer Empfindlichkeit von 5,0..0,0
				float value = (100-seekBarValue) / 20.0f;
				seekBarText.setText(String.format("%1.2f", value));
				prefs.edit().putFloat("gravitiy_sensitivity", value).commit();
			}
		});

		sensitivity = prefs.getFloat("gravitiy_sensitivity", Prefs.fGravitySensitivity_def);
		// Inverse of the listener's mapping: a sensitivity of 2.0 gives (5 - 2) * 20 = 60. If this
		// changes the progress, the listener fires and writes back the value rounded to steps of
		// 0.05.
		seek.setProgress((int)((5- sensitivity)*20));
	}

	private void initToggleButtonSensorTest() {
		ToggleButton toggleSensorTestBt = (ToggleButton) this.findViewById(R.id.toggleButtonSensorTest);
		toggleSensorTestBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToggleButton bt = (ToggleButton) v;
				if (bt.isChecked()) {
					// The flag follows the checked state after each click, which is the only place
					// testing is switched on.
					testSensor = true;
				} else {
					testSensor = false;
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		sensorManager.unregisterListener((SensorEventListener) context,
				sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));

		sensorManager.unregisterListener((SensorEventListener) context,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

}
