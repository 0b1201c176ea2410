package com.alvino.activity.countdown;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.alvino.R;
import com.alvino.activity.blocking.BlockingActivity;
import com.alvino.preferences.Prefs;

/**
 * Countdownphase is over after the configured countdown seconds are up.
 * Countdownphase can be deactivated by pressing back or bt_deactivate.
 * After Countdownphase is over the next phase is called -> BlockingActivity.
 */
public class CountdownActivity extends Activity implements ICountdown {

	/**
	 * Apps logging tag.
	 */
	private final String TAG = CountdownActivity.class.getName();

	/**
	 * To manipulate the applications countdown activity ui from countdown thread.
	 */
	private Handler updateConversationHandler;

	/**
	 * Use preferences from AlviNo default preference file or create new one.
	 */
	private SharedPreferences prefs;

	/**
	 * Set if the countdown was canceled by pressing back or the button.
	 * Stop counter on destroy only if countdown was canceled.
	 */
	private boolean countdownCanceled;

	/**
	 * Initializes a layout for this activity,
	 * get a reference to the shared preferences,
	 * initialize the deactivate button
	 * and start or reattach the countdown thread.
	 *
	 * @param savedInstanceState state from last destruction or first open of app
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout
		setContentView(R.layout.activity_countdown);

		// Use preferences from AlviNo default preference file or create new one.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Initialize button deactivate
		initButtonDeactivate();

		// Initialize countdown
		countdownCanceled = false;
		// Created on the UI thread, so the text updates the countdown thread posts here run on the
		// UI thread. It must exist before the thread starts, because the first displayTime call
		// uses it at once.
		updateConversationHandler = new Handler();
		startCountdownThread();
	}

	/**
	 * Create countdown thread if not already go on, init countdownSecondsLeft, and start thread
	 */
	private void startCountdownThread() {
		// The started flag lives in shared preferences, so a recreated activity reattaches to the
		// running thread instead of starting a second countdown.
		// A thread that is no longer alive, such as after the process was killed, is started anew.
		if (!isCountdownThreadStarted() || !CountdownThread.getReference(this).isAlive()) {
			// Must come before start(), since run() reads the seconds left as its first step.
			// commit() writes synchronously, so the new thread sees the value.
			initCountdownSecondsLeft();
			// Set before start(), so a countdown that ends at once can clear it again.
			setTimeoutCounterStarted(true);
			CountdownThread.getReference(this).start();
			Log.d(TAG, "CountdownThread started: "+CountdownThread.getReference(this).getName());
		} else {
			CountdownThread.activityChanged(this);
		}
	}

	/**
	 * Set countdownSecondsLeft = countdown from application preferences.
	 */
	private void initCountdownSecondsLeft() {
		int countdown = prefs.getInt(Prefs.iCountdown, Prefs.iCountdown_def);
		prefs.edit().putInt(Prefs.iCountdownSecondsLeft, countdown).commit();
	}

	/**
	 * Fetch timeout counter started from shared preferences
	 * @return isTimeoutCounterStarted is countdown thread is running
	 */
	private boolean isCountdownThreadStarted() {
		boolean isTimeoutCounterStarted = getTimeoutCounterStarted();
		// Stack index 2 is the caller: 0 is getStackTrace and 1 is this method.
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "():" + isTimeoutCounterStarted);
		return isTimeoutCounterStarted;
	}

	/**
	 * Button to deactivate the countdown and close activity.
	 * Call method 'onBackPressed', because that is a overwritten method and do the same
	 */
	private void initButtonDeactivate() {
		Button deactivateBt = (Button) findViewById(R.id.button_deactivate_countdown);
		deactivateBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Start blocking activity.
	 * Close countdownThread.
	 */
	private void openMonitoringActivity() {
		// Reached from the countdown thread through nextActivity. run() has already cleared the
		// thread reference, so this mainly resets the persisted started flag.
		closeCountdownThread();

		Intent intent = new Intent(this, BlockingActivity.class);
		startActivity(intent);
	}

	/**
	 * Mark the countdown as canceled and finish the countdown thread.
	 */
	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed(), which finishes the activity and leads to onDestroy
		// reading this flag.
		countdownCanceled = true;
		closeCountdownThread();
		super.onBackPressed();
	}

	/**
	 * Close the thread
	 * and end the thread.
	 */
	private void closeCountdownThread() {
		Log.d(TAG, "Called method " + Thread.currentThread().getStackTrace()[2].getMethodName());
		CountdownThread.finishThread();
		setTimeoutCounterStarted(false);
	}

	/**
	 * Check if timeout counter already started.
	 */
	private boolean getTimeoutCounterStarted() {
		return prefs.getBoolean(Prefs.bIsTimeoutCounterStarted, Prefs.bIsTimeoutCounterStarted_def);
	}

	/**
	 * Store whether the countdown thread is started.
	 * @param bIsTimeoutCounterStarted true or false
	 */
	private void setTimeoutCounterStarted(boolean bIsTimeoutCounterStarted) {
		prefs.edit().putBoolean(Prefs.bIsTimeoutCounterStarted, bIsTimeoutCounterStarted).commit();
	}

	/**
	 * Stop the countdown thread on destroy if the countdown was canceled.
	 */
	@Override
	protected void onDestroy() {
		// A destroy without cancel, such as a recreation, leaves the thread running so the next
		// instance can reattach to it.
		if (countdownCanceled)
			closeCountdownThread();
		super.onDestroy();
	}

	@Override
	public void nextActivity() {
		openMonitoringActivity();
	}

	@Override
	public Activity getCurrentActivity() {
		return CountdownActivity.this;
	}

	@Override
	public Handler getUpdateConversationHandler() {
		return updateConversationHandler;
	}

	@Override
	public int getSecondsLeft() {
		return prefs.getInt(Prefs.iCountdownSecondsLeft, Prefs.iCountdownSecondsLeft_def);
	}

	@Override
	public void setSecondsLeft(final int secondsLeft) {
		// Persisted on each tick so a recreated activity continues from the remaining seconds
		// rather than the configured countdown.
		prefs.edit().putInt(Prefs.iCountdownSecondsLeft, secondsLeft).commit();
	}
}
