package com.alvino.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.alvino.audio.VolumeManager;

import java.util.HashMap;
import java.util.Locale;

/**
 * Speaks the alert once TextToSpeech reports it is ready, with the media volume raised for the
 * speech.
 */
public class TTSModule implements TextToSpeech.OnInitListener {

	/**
	 * Apps logging tag
	 */
	private static final String TAG = TTSModule.class.getSimpleName();
	/**
	 * An instance of the {@link TextToSpeech}
	 */
	private TextToSpeech tts;
	/**
	 * The number of times you want to repeat your text.
	 */
	private int repeat;
	/**
	 * The text you want to hear for example 'guard my device' or something like
	 * 'Please stay away from my device. I will call the police'
	 */
	private String text;
	/**
	 * Current {@link VolumeManager}
	 * Sets the media volume for the speech and restores it afterwards.
	 */
	private VolumeManager vm;
	/**
	 * Media volume in percent
	 */
	private int volume;
	
	/**
	 * Creates the {@link TextToSpeech} instance; speaking starts once it is initialized.
	 * 
	 * @param context
	 */
	public TTSModule(Context context, String alert, int replays, int mediaVolumeInPercent) {
		tts = new TextToSpeech(context, this);
		vm = new VolumeManager(context);
		tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				vm.restoreOriginalMediaVolume();
				closeTTS();
			}
		});
		text = alert;
		// Negative counts are made positive: -3 gives 3 repeats, and 0 speaks nothing.
		if (replays < 0) {
			repeat = replays * (-1);
		} else {
			repeat = replays;
		}
		volume = mediaVolumeInPercent;
	}

	/**
	 * Speaks the string using the specified queuing strategy.
	 * Speak your text some times
	 */
	public void startReadOutText() {
		// Only the last copy gets an utterance id, so the completed listener runs once, after it.
		HashMap<String, String> lastCopy = new HashMap<String, String>();
		lastCopy.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TAG);
		for (int i = 0; i < repeat; i++) {
			// QUEUE_ADD appends each copy behind the previous one, so a repeat of 3 plays the text
			// three times in a row instead of replacing it.
			tts.speak(text, TextToSpeech.QUEUE_ADD, i == repeat - 1 ? lastCopy : null);
		}
	}

	/**
	 * Set the default language, set the media volume and read out the text.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			if (tts != null) {
				// On a missing or unsupported language nothing is spoken and the volume is left
				// unchanged.
				int result = tts.setLanguage(Locale.getDefault());
				if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
					Log.e(TAG, "This Language is not supported");
				} else {
					// The volume is set before queuing, so the first utterance already plays at
					// the configured level.
					vm.setMediaVolume(volume);
					startReadOutText();
				}
			}
		} else {
			Log.e(TAG, "Initilization Failed!");
		}
	}

	/**
	 * Release the {@link TextToSpeech} objects and clean-up the
	 * resources
	 */
	public void closeTTS() {
		if (tts != null) {
			// stop() drops queued copies before shutdown releases the engine; this instance cannot
			// speak again afterwards.
			tts.stop();
			tts.shutdown();
		}
	}
}
