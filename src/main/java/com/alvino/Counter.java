/*
 * Keeps the alarm loud for a set time and then ends it. Alert.playSound starts a Counter on a new
 * thread. run() reads the duration in seconds from preferences and resets the music stream to its
 * maximum volume 20 times a second until that many seconds pass, then calls Alert.shutdownAlert.
 * An interrupt ends the loop early.
 */
package com.alvino;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alvino.preferences.Prefs;

public class Counter implements Runnable {
	
	private static final String TAG = "Counter";
	private static AudioManager audio;

	int duration;
	boolean shutdownThread;
	private SharedPreferences prefs;
	
	Context ctx;
	
	public Counter(Context ctx)
	{
		Log.d(TAG, "Creating Counter class...");
		this.ctx = ctx;
		// Get an instance of AudioManager
		audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Log.d(TAG, "... Counter class created.");
	}

	@Override
	public void run() {
		try {

			duration = prefs.getInt("duration", Prefs.iDuration_def);
			// Thread.interrupted() also clears the flag, so later interrupts only show up as
			// InterruptedException from sleep.
			shutdownThread = Thread.interrupted();
			// Check every 50 ms (= 20 times / second) if the alarm was shutdown
		    final int checksPerSecond = 20;
			final int durationPerIterationInMilliseconds = 1000 / checksPerSecond;

			    int streamType = AudioManager.STREAM_MUSIC;
                int volume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;

			    // Keep the volume at maximum for every second of the alarm duration
			    while (duration != 0 && !shutdownThread)
			    {
			        // For example, a duration of 10 gives 10 × 20 passes of 50 ms, which is about
			        // 10 seconds and 200 volume resets.
			        for (int i = 0; i < checksPerSecond; i++)
			        {
			            audio.setStreamVolume(streamType, volume, flags);
			            Thread.sleep(durationPerIterationInMilliseconds);
			        }
			        duration--;
			    }			        

		} catch (InterruptedException e) {
			e.printStackTrace();
			shutdownThread = true;
		}

		Alert.shutdownAlert(ctx);
	}

}
