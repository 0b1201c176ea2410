/*
 * Holds the device on a monitoring screen that starts an alarm countdown when the accelerometer
 * moves or, if enabled, the proximity sensor reaches its maximum range. The screen can be left
 * only through the PIN check. onCreate needs its order: preferences before the view setup that
 * reads the PIN, then the wake lock and sensor listeners, then a timer that arms monitoring 400 ms
 * later. Sensor callbacks check the shared flags BlockingParams.isMonitoringActivated and
 * Alert.isAlarmTriggered before starting a DelayCounter thread, whose single slot in Prefs
 * MyBroadcastReceiver also uses.
 */
package com.alvino.activity.blocking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvino.Alert;
import com.alvino.DelayCounter;
import com.alvino.R;
import com.alvino.preferences.Prefs;

import java.util.Timer;
import java.util.TimerTask;

public class BlockingActivity extends Activity implements SensorEventListener {
	/**
	 * Events that arrive in this window fill the buffer but cannot trigger, because
	 * isMonitoringActivated is still false.
	 */
	private static final int MILLISECONDS_TO_WAIT_UNTIL_SENSORS_ARE_READY = 400;
	/**
	 * Indexed [axis][slot]: three axes by the three most recent samples, all zero at start;
	 * ringspeicherPT is the next slot to overwrite.
	 */
	private float[][] ringspeicherGSensor;
	private int ringspeicherPT;
	private float[] averageGSensorValues;
	private SensorManager sensorManager;
	/**
	 * Allowed deviation from the running average on each axis before a reading counts as movement.
	 */
	private float sensitivity;

	private Activity context;
	private SharedPreferences prefs;
	
	private PowerManager.WakeLock mWakeLock = null;
	private Timer timer;
	private final String TAG = BlockingActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocking);
		initFields();
		loadSharedPreferenceValues();
		setViewElements();
		registerWakeLock();
		registerAllSensors();
		startMonitoring();
	}
	
	private void startMonitoring() {
		timer = new Timer();
		timer.schedule(new SetMonitoringActivatedTask(), MILLISECONDS_TO_WAIT_UNTIL_SENSORS_ARE_READY);
	}

	private void setViewElements() {
		// A stored PIN of "0", which is also the default, means no PIN: the plain button is shown,
		// otherwise the PIN field.
		if (prefs.getString("pin", "0").equals("0")){
			initButtonDeactivate();
		}else{
			initEditTextInsertPin();
		}	
	}

	private void initButtonDeactivate() {
		Button deactivateBt = (Button)findViewById(R.id.button_deactivate);	
		deactivateBt.setVisibility(View.VISIBLE);
		deactivateBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				deactivateMonitoring();
			} 
		});
	}
	
	public void initEditTextInsertPin(){
		final EditText edt = (EditText) findViewById(R.id.editTextInsertPIN);
		edt.setVisibility(View.VISIBLE);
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
				// The check runs when the field reaches exactly four characters; a wrong PIN only
				// shows a toast, and the check runs again only when the length returns to four.
				if (s.length() ==4){
					deactivateMonitoring();
				}
			}
		});
	}

	private void initFields() {
		context = this;
		Prefs.setBlockingActivity(context);
		ringspeicherGSensor = new float[3][3];
		ringspeicherPT = 0;
		averageGSensorValues = new float[3];
	}

	private void loadSharedPreferenceValues() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		sensitivity = prefs.getFloat("gravitiy_sensitivity", Prefs.fGravitySensitivity_def);
		checkKeepScreenOnFlag();
	}
	
	private void checkKeepScreenOnFlag(){
		boolean keepScreenOn = prefs.getBoolean("checkbox_keep_screen_on", false);
		if (keepScreenOn){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.blocking, menu);
		return true;
	}

	private void registerAllSensors() {
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		registerProximitySensorListener();
		registerAccelerationSensorListener();				
	}
	
	private void registerWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off; it is released in
        // onDestroy.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mWakeLock.acquire();
	}

	private void registerProximitySensorListener() {
		sensorManager.registerListener((SensorEventListener)context, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void registerAccelerationSensorListener() {
		sensorManager.registerListener((SensorEventListener)context, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) , SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	private String getPin(){
		EditText edt = (EditText) findViewById(R.id.editTextInsertPIN);
		String pin = edt.getText().toString();
		// An empty field reads as "0", so with no PIN stored the deactivate button matches the
		// default "0" and lets the user leave.
		if (pin.isEmpty()){
			pin="0";
		}
		return pin;
	}
	
	private boolean isPinCorrect(String pin){
		if (pin.equals(prefs.getString("pin", "0"))){
			return true; 	
		}else{
			return false;
		}
	}
	
	private void makeShortToast(String string) {
		Toast toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
		toast.show();	
	}
	
	private void interruptDelayCounterThread(){
		if (Prefs.getDelayCounterThread() != null){
			Prefs.getDelayCounterThread().interrupt();
			// Clearing the slot lets a later trigger start a fresh countdown.
			Prefs.setDelayCounterThread(null);
			Log.d(TAG, "DelayCounterThread interrupted");
		}	
	}
	

	// ###########################################
	// Go back to previous activity 
	// ###########################################
	private void deactivateMonitoring(){
		// The button, the fourth PIN character and the back key all lead here, so every exit
		// passes this check.
		if (isPinCorrect(getPin())){
			interruptDelayCounterThread();
			returnToLastActivity();
		}else{
			makeShortToast(getString(R.string.toast_PIN_incorrect));
		}
	}

	@Override
	public void onBackPressed(){
		deactivateMonitoring();
	}

	public void returnToLastActivity(){
		tidyUpAlertSettings();
		// Calls the superclass directly, because this class's own onBackPressed would run the PIN
		// check again.
		super.onBackPressed();
	}
	
	private void tidyUpAlertSettings() {
		// Only a running alarm is shut down: performAlert saved the volume that shutdownAlert restores.
		if (Alert.isAlarmTriggered) {
			Alert.shutdownAlert(context);
		}
		unregisterAllSensorListener();
		// Cancelling the timer keeps a still-pending SetMonitoringActivatedTask from re-arming
		// monitoring after this disarm.
		timer.cancel();
		BlockingParams.isMonitoringActivated = false;
	}

	// ###########################################
	// Alert Module
	// ###########################################
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Every event goes to both checks, and each check filters on sensor type, so only one of
		// them acts on a given event.
		checkGSensorTriggeringAlert(event);
		checkProximitySensorTriggeringAlert(event);
	}

	private void checkProximitySensorTriggeringAlert(SensorEvent event) {
		if(allProximityConditionsMet(event)){
			float x = event.values[0];
			showProximityValueOnViewIfInDebugMode(x);
			// Triggers on a reading at or above the sensor's maximum range, and only while
			// monitoring is armed and no alarm is sounding.
			if(isProximitySensorTouchedOff(event, x) && allCommonConditionsMet()){
				Log.d(TAG, "The proximity sensor triggers an alert...");
				fireAlertThread();
			}
		}
	}

	private void checkGSensorTriggeringAlert(SensorEvent event) {
		if(allGSensorConditionsMet(event)){
			// The sample is stored before the movement test, so the average includes it. With
			// sensitivity 1.0 and recent y values 9.8, 9.8 and 12.8, the average is 10.8, and 12.8
			// exceeds 11.8, so the check triggers.
			saveCoordinatesInCircularStorage(event);
			showAccelerationKoordinatesOnViewInDebugMode(event);
			if(isAccelerationSensorMoved(event) && allCommonConditionsMet()){
				Log.d(TAG, "The acceleration sensor triggers an alert...");
				fireAlertThread();
			}
		}
	}
	
	private boolean allCommonConditionsMet() {
		if (BlockingParams.isMonitoringActivated && !Alert.isAlarmTriggered){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean allGSensorConditionsMet(SensorEvent event) {
		// When the preference is missing, accelerometer checks default to on and proximity checks
		// to off.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && prefs.getBoolean("isGravitySensorSet", true)){
			return true;
		}else{
			return false;
		}	
	}

	private boolean allProximityConditionsMet(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_PROXIMITY && prefs.getBoolean("isProximitySensorSet", false)){
			return true;
		}else{
			return false;
		}		
	}

	private void saveCoordinatesInCircularStorage(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		ringspeicherGSensor[0][ringspeicherPT] = x;
		ringspeicherGSensor[1][ringspeicherPT] = y;
		ringspeicherGSensor[2][ringspeicherPT] = z;
		// Wraps after slot 2, so the buffer holds the last three samples, with zeros in any slot
		// not yet written.
		ringspeicherPT =(ringspeicherPT + 1) % ringspeicherGSensor[0].length;
	}

	private void showAccelerationKoordinatesOnViewInDebugMode( SensorEvent event) {
		// Many sensors return 3 values, one for each axis.
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		if (Prefs.isInDebugMode()){ 
			final TextView xCoor = (TextView) findViewById(R.id.xcoor);
			final TextView yCoor = (TextView) findViewById(R.id.ycoor);
			final TextView zCoor = (TextView) findViewById(R.id.zcoor);
			xCoor.setVisibility(View.VISIBLE);
			yCoor.setVisibility(View.VISIBLE);
			zCoor.setVisibility(View.VISIBLE);
			xCoor.setText("X: "+x);
			yCoor.setText("Y: "+y);
			zCoor.setText("Z: "+z);
		}
	}

	private boolean isProximitySensorTouchedOff(SensorEvent event, float x) {
		if (x >= event.sensor.getMaximumRange()) {
			return true;
		}else{
			return false;
		}
	}

	private void showProximityValueOnViewIfInDebugMode(float x) {
		if (Prefs.isInDebugMode()){ 
			final TextView proxValue = (TextView) findViewById(R.id.countdown_view);
			proxValue.setVisibility(View.VISIBLE);
			proxValue.setText("Prox: "+x);
		}
	}

	private boolean isAccelerationSensorMoved( SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		calcAverageGSensorValues();

		// One axis leaving the band average ± sensitivity is enough; the bounds are strict, so a
		// value exactly on the edge does not count.
		if (x > averageGSensorValues[0]+sensitivity || x < averageGSensorValues[0]-sensitivity || 
		y > averageGSensorValues[1]+sensitivity || y < averageGSensorValues[1]-sensitivity ||
		z > averageGSensorValues[2]+sensitivity || z < averageGSensorValues[2]-sensitivity){
				return true;	
		}else{
				return false;
		}	
	}

	private void calcAverageGSensorValues() {
		for (int i = 0; i < 3; i++){
			// Always divides by 3, so the zeros from initFields pull the average down until three
			// samples have arrived.
			averageGSensorValues[i]= (ringspeicherGSensor[i][0]+ringspeicherGSensor[i][1]+ringspeicherGSensor[i][2])/3;
		}
	}
	
	private void fireAlertThread(){
		// Only one countdown runs at a time; a trigger while the slot is filled is ignored.
		if (Prefs.getDelayCounterThread() == null){
			Prefs.setDelayCounterThread(new Thread( new DelayCounter(context)));
			Prefs.getDelayCounterThread().start();
		}	
	}

	// Unregister sensor listener
	private void unregisterAllSensorListener() {
		unregisterAccelerationSensorListener();
		unregisterProximitySensorListener();
	}

	private void unregisterAccelerationSensorListener() {
		sensorManager.unregisterListener((SensorEventListener)context, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}
	
	private void unregisterProximitySensorListener() {
		sensorManager.unregisterListener((SensorEventListener)context, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
	}
	
	
	// ###########################################
	// Activity lifecycle methods
	// ###########################################
	@Override
    public void onDestroy(){
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// Sensors are unregistered here as well as in tidyUpAlertSettings, which covers a destroy
		// that did not go through the PIN check.
		unregisterReceiver(mReceiver);
		unregisterAllSensorListener();
		if (mWakeLock.isHeld()){
			mWakeLock.release();
		}	
    }

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
	}
	
	/**
	 * Delay in milliseconds between a screen-off broadcast and re-registering the accelerometer
	 * listener.
	 */
	public static final int SCREEN_OFF_RECEIVER_DELAY = 500;
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive(" + intent + ")");
			if (!intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				return;
			}

			Runnable runnable = new Runnable() {
				public void run() {
					Log.i(TAG, "Runnable executing.");
					// A screen that is being left keeps its sensors unregistered.
					if (!isFinishing()) {
						unregisterAccelerationSensorListener();
						registerAccelerationSensorListener();
					}
				}
			};

			// A Handler created without a looper argument binds to the thread that receives the
			// broadcast, so the re-registration runs there 500 ms later.
			Handler handler = new Handler();
			handler.postDelayed(runnable, SCREEN_OFF_RECEIVER_DELAY);
		}
	};
	

	public class SetMonitoringActivatedTask extends TimerTask{
		/**
		 * Runs once, 400 ms after onCreate, unless the screen is left before.
		 */
		public void run(){
			BlockingParams.isMonitoringActivated = true;
		}
	}
}
