package com.alvino.audio;

import android.content.Context;
import android.media.AudioManager;

public class VolumeManager {

	/**
	 * Context of the class
	 */
	private Context ctx;

	/**
	 * Interface for volume manager.
	 * Read and write the media volume.
	 */
	private AudioManager audio;

	/**
	 * Original volume to use after sound playback.
	 */
	private int originallyVolume;

	/**
	 * Constructor instantiates and stores a volume manager.
	 * @param context for the audio manager
	 */
	public VolumeManager(Context context) {
		ctx = context;
		audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Save the original sound volume and set the media volume to the maximum.
	 */
	public void setMaximumMediaVolume() {
		storeOriginalVolume();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC,
								audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	/**
	 * Save the original sound volume and set the media volume in percent.
	 * @param volumeInPercent volume in percent
	 */
	public void setMediaVolume(int volumeInPercent) {
		storeOriginalVolume();
		float volume = volumeInPercent / 100.0f;
		// Truncates toward zero: with a maximum of 15 and 50 percent, 15 * 0.5 = 7.5 becomes 7. 0
		// percent mutes the stream.
		int maxVolume = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	/**
	 * Save the original volume from the audio manager for restore original volume.
	 */
	private void storeOriginalVolume() {
		// Overwritten by every set call. Restore writes back the value read by the most recent
		// one, or 0 if neither setter ran.
		originallyVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Set the value of origin volume back into the audio manager
	 */
	public void restoreOriginalMediaVolume() {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, originallyVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

}
