/*
 * Static flag, shared by BlockingActivity and MyBroadcastReceiver, telling whether monitoring is
 * armed.
 */
package com.alvino.activity.blocking;

public class BlockingParams {
	protected static boolean isMonitoringActivated = false; 
}
