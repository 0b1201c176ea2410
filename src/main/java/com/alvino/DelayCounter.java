package com.alvino;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.alvino.preferences.Prefs;
import com.alvino.tts.TTSModule;

/**
 * Counts down "delay" seconds while showing a warning, then starts either text-to-speech or the
 * sound alarm.
 */
public class DelayCounter implements Runnable {
	
	private Context ctx;
	private int delay;
	private SharedPreferences prefs;
	
	public DelayCounter(Context ctx) {
		this.ctx = ctx;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	@Override
	public void run() {
		try {
			// Countdown
			delay = prefs.getInt("delay", Prefs.iDelay_def);
			// A delay of 0 skips the countdown. A delay of 3 shows 3, 2, 1, one second each.
			while(delay >= 1)
			{
				setDelayedAlarmWarning(delay);

				Thread.sleep(1000);
				delay--;
			}
			resetDelayedAlarmWarning();

			// Start alert
			int volumeInPercent = prefs.getInt("volume", Prefs.iVolume_def);
			if (prefs.getBoolean("checkbox_tts_alert", false))
			{
				// Start Text-To-Speech
				startTextToSpeech(volumeInPercent);
			} 
			else 
			{
				Alert.performAlert(ctx, volumeInPercent);
			}

		} catch (InterruptedException e) {
			// An interrupt during the countdown skips both the warning reset and the alarm start.
			e.printStackTrace();
		}
	}

	private void startTextToSpeech(int volumeInPercent)
	{
		int ttsReplays = prefs.getInt("tts_replays", Prefs.iTts_replays_def);
		String ttsText = prefs.getString("tts_alert", "");
		new TTSModule(ctx, ttsText, ttsReplays, volumeInPercent);
	}

	/**Set a warning concerning a delayed alarm in a transparent text view.
	 * <p>THIS METHOD IS SUPPOSED TO BE CALLED IN A BACKGROUND THREAD!
	 */
	void setDelayedAlarmWarning(int secondsLeft)
	{
		final Activity a = Prefs.getBlockingActivity();
		if (a != null)
		{
			// Views may only be touched on the UI thread. With no blocking activity the warning is
			// simply not shown.
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					@SuppressWarnings("hiding")
					Activity a = Prefs.getBlockingActivity();
					TextView tv = (TextView) a.findViewById(R.id.textViewDelayWarning);
					tv.setVisibility(View.VISIBLE);
					// This reads the field delay when the runnable executes, not secondsLeft, so
					// it shows the counter's value at that moment.
					tv.setText(a.getString(R.string.hint_delay_warning) + "\n" + delay);
				}
			});
		}
	}

	/**Reset the warning concerning a delayed alarm in a transparent text view.
	 * <p>THIS METHOD IS SUPPOSED TO BE CALLED IN A BACKGROUND THREAD!
	 */
	void resetDelayedAlarmWarning()
	{
		final Activity a = Prefs.getBlockingActivity();
		if (a != null)
		{
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView tv = (TextView) Prefs.getBlockingActivity().findViewById(R.id.textViewDelayWarning);
					tv.setVisibility(View.INVISIBLE);
					tv.setText("");
				}
			});
		}
	}
	
}
