package com.alvino;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * All alarm state lives in static fields shared by every caller. performAlert saves the music
 * stream volume and shutdownAlert restores it, so each performAlert needs one matching
 * shutdownAlert.
 */
public class Alert 
{
	private static AudioManager audio;
	private static int originallyVolume;
	public static boolean isAlarmTriggered;
	private static MediaPlayer mp;
	
	private static Thread counterThread;
	private static Alert reference = null;
	private static boolean mpReleased = false;

	private Alert()
	{
		isAlarmTriggered = false;
	}
	
	public static Alert getReference()
	{
		if (reference == null)
	      {
			reference = new Alert();
	      }
	      return reference;
	}
	
	/**
	 * The volume must be saved before it is raised to maximum, or shutdownAlert would restore the
	 * maximum instead of the user's level.
	 */
	public static void performAlert(Context ctx, int volumeInPercent)
	{	
		// Get an instance of AudioManager
		audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// Save the current volume
		originallyVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Set the music volume to maximum
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		
		isAlarmTriggered = true;
		
		playSound(ctx, R.raw.alert, volumeInPercent);
	}

	public static void shutdownAlert(Context ctx)
	{
		isAlarmTriggered = false;
		
		stopSound();
		
		if (counterThread != null)
		{
			// Interrupting makes Counter's sleep throw, which ends its keep-at-maximum loop.
			if (!counterThread.isInterrupted())
			{
				counterThread.interrupt();
			}
			counterThread = null;
		}
		
		// Set the volume to original
		audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, originallyVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	
	
	// Sound
	
	/**Start playing a sound.
	 * 
	 * @param resid	The sound resource id to play.
	 */
	private static void playSound(Context ctx, int resid, int volumeInPercent)
	{
		if (ctx != null)
		{
			mp = MediaPlayer.create(ctx, resid);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setLooping(true);
			
			// Reset for each new player so stopSound releases it. The listener sets it true so
			// stopSound never releases a player twice.
			mpReleased = false;
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer aMp) {
					if (!aMp.isLooping() || !aMp.isPlaying()) {
						// Stop and release the MediaPlayer
						mpReleased = true;
						aMp.release();    
					}
				}
			});
	
			// The player gain applies on top of the maximum stream volume: 50 gives 0.5f, 100
			// gives full volume.
			float volume = (float) volumeInPercent / 100;
			mp.setVolume(volume, volume);
			mp.start();
			
			// Create and start the thread to set the volume and to shutdown the alarm
			counterThread = new Thread(new Counter(ctx));
			// Counter holds the volume at maximum and calls shutdownAlert when the duration runs
			// out.
			counterThread.start();
		}
	}

	private static void stopSound()
	{
		if (!mpReleased && mp != null)
		{
			mp.setLooping(false);
			mp.stop();
			mpReleased = true;
			mp.release();
		}
	}

}
