/*
 * Holds the keys and default values used to read and write the app's shared preferences. Most keys
 * come with a matching _def constant that callers pass as the fallback value. The class also keeps
 * process-wide static state, a delay counter thread and a blocking activity, which stays null
 * until its setter is called and is shared by every caller.
 */
package com.alvino.preferences;

import android.app.Activity;
import android.content.Context;

public class Prefs {
	
	public static final String bCheckbox_keep_screen_on = "checkbox_keep_screen_on";
	public static final boolean bCheckbox_keep_screen_on_def = false;
	public static final String bHintShowNoLiability = "hint_no_liability";
	public static final String iTts_replays = "tts_replays";
	public static final int iTts_replays_def = 1;
	public static final String bTtsKonfigurationTested = "isTtsKonfigurationTested";
	public static final boolean bTtsKonfigurationTested_def = false;
	public static final String sTts_alert = "tts_alert";
	public static final String bCheckbox_tts_alert = "checkbox_tts_alert";
	public static final boolean bCheckbox_tts_alert_def = false;
	
	public static final String bIsGravitySensorSet = "isGravitySensorSet";
	public static final boolean bIsGravitySensorSet_def = true;
	
	public static final String bIsProximitySensorSet = "isProximitySensorSet";
	public static final boolean bIsProximitySensorSet_def = false;
	
	public static final String bShowProximityHint = "showProximityHint";
	public static final boolean bShowProximityHint_def = true;
	
	public static final String bIsPowerDisconectSet = "isPowerDisconectSet";
	public static final boolean bIsPowerDisconectSet_def = false;
	
	/**
	 * The configured countdown length in seconds. It is copied into countdownSecondsLeft when a
	 * countdown starts, so with the default of 5 the countdown thread sleeps five times for 1000
	 * ms before it opens BlockingActivity.
	 */
	public static final String iCountdown = "countdown";
	public static final int iCountdown_def = 5;
	
	/**
	 * Rewritten on every tick so that a recreated CountdownActivity shows the remaining time. With
	 * the default of 0, countToZero skips its loop and the next activity opens at once.
	 */
	public static final String iCountdownSecondsLeft = "countdownSecondsLeft";
	public static final int iCountdownSecondsLeft_def = 0;
	
	public static final String iDuration = "duration";
	public static final int iDuration_def = 30;
	
	public static final String iDelay = "delay";
	public static final int iDelay_def = 0;
	
	public static final String iVolume = "volume";
	/**
	 * Media volume here in percent
	 */
	public static final int iVolume_def = 50;
	
	public static final String sPin = "pin";
	public static final String sPin_def = "0";
	
	public static final String fGravitySensitivity = "gravitiy_sensitivity";
	public static final float fGravitySensitivity_def = 0.5f;
	
	public static final String bIsKeepScreenOnChecked = "isKeepScreenOnChecked";
	public static final boolean bIsKeepScreenOnChecked_def = false;
	
	
	/**
	 * Persisted so that a recreated CountdownActivity reattaches to the running thread. It is set
	 * to true before the thread starts and back to false when the thread is closed.
	 */
	public static final String bIsTimeoutCounterStarted = "isTimeoutCounterStarted";
	public static final boolean bIsTimeoutCounterStarted_def = false;
	
	/**
	 * Debug mode switch
	 */
	private static final boolean inDebugMode = false;
	
	/**
	 * static self reference
	 */
	private static Prefs reference = null;
	
	private static Thread delayCounterThread = null;
	
	private static Activity blockingActivity = null;
	
	private Prefs() {
	}
	
	/**
	 * Get reference to static self reference.
	 * @return {@link #reference}
	 */
	public static Prefs getReference(final Context ctx) {
		// The instance is created on the first call, and every later call returns that same
		// instance.
		if (reference == null) {
			reference = new Prefs();
		}
		return reference;
	}

	public static Thread getDelayCounterThread() {
		return delayCounterThread;
	}

	public static void setDelayCounterThread(final Thread delayCounterThread) {
		Prefs.delayCounterThread = delayCounterThread;
	}

	public static Activity getBlockingActivity() {
		return blockingActivity;
	}

	public static void setBlockingActivity(final Activity activity) {
		blockingActivity = activity;
	}
	
	public static boolean isInDebugMode() {
		return inDebugMode;
	}
}
