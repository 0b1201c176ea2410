/*
 * Starts the alarm countdown when external power is disconnected. It uses the same single
 * DelayCounter slot in Prefs as BlockingActivity, so both sources together run at most one
 * countdown.
 */
package com.alvino.activity.blocking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alvino.Alert;
import com.alvino.DelayCounter;
import com.alvino.preferences.Prefs;

public class MyBroadcastReceiver extends BroadcastReceiver{
	private SharedPreferences prefs;
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();	       
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	    if (action.equals(Intent.ACTION_POWER_DISCONNECTED)){
			// All four must hold: monitoring is armed, the option is enabled (off by default), no
			// alarm is sounding and no countdown is running; the thread gets the application
			// context rather than ctx.
			if (BlockingParams.isMonitoringActivated && 
				prefs.getBoolean("isPowerDisconectSet", false) &&
				!Alert.isAlarmTriggered &&
				Prefs.getDelayCounterThread() == null) {		
				Prefs.setDelayCounterThread(new Thread(new DelayCounter(ctx.getApplicationContext())));
				Prefs.getDelayCounterThread().start();
			}	
	    }
	} 
}
