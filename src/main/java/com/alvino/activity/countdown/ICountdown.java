package com.alvino.activity.countdown;

import android.app.Activity;
import android.os.Handler;

/**
 * Access to the CountdownActivity from a different thread.
 */
public interface ICountdown {

	/**
	 * Open the activity following the countdown.
	 */
	void nextActivity();

	/**
	 * Fetch current activity in use.
	 * @return {@link Activity} 		current activity
	 */
	Activity getCurrentActivity();

	/**
	 * Fetches the update conversation handler.
	 * Used from {@link CountdownThread}.
	 * @return {@link Handler} 	update conversation handler
	 */
	Handler getUpdateConversationHandler();

	/**
	 * Get the seconds left for the countdown timer counter.
	 * @return seconds left
	 */
	int getSecondsLeft();

	/**
	 * Set the seconds left for the countdown timer counter.
	 * @param secondsLeft seconds left
	 */
	void setSecondsLeft(final int secondsLeft);
}
