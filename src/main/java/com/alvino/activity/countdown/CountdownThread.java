package com.alvino.activity.countdown;

import com.alvino.R;
import com.alvino.SetTextToView;

/**
 * Countdown thread working on the current CountdownActivity.
 * Count from seconds to zero depending on the entered value in the configuration.
 * Manipulate countdowns UI from a thread.
 */
public class CountdownThread extends Thread {

	/**
	 * Countdowns activity depending on which activity is
	 * currently displayed.
	 */
	private static CountdownActivity currentActivity;

	/**
	 * Reference to this instance only one instance of countdown timer allowed at the same time.
	 */
	private static CountdownThread reference = null;

	/**
	 * Check if thread was interrupted.
	 */
	private boolean isThreadInterrupted;

	private CountdownThread() {
		// do nothing
	}

	/**
	 * Fetch reference of the {@link CountdownThread}.
	 * @return {@link CountdownThread}
	 */
	public static CountdownThread getReference(CountdownActivity activity) {
		// Every call retargets the static activity, so the running thread always talks to the
		// newest instance.
		currentActivity = activity;
		// Only one thread exists at a time. After finishThread clears it, the next call creates a
		// fresh, unstarted thread, since a Thread cannot be started twice.
		if (reference == null) {
			reference = new CountdownThread();
		}
		return reference;
	}

	/**
	 * Run countdown thread:
	 * - Fetch the current seconds left and count down to zero
	 * - If zero finishes end thread and call next activity
	 * @see Thread#run()
	 */
	@Override
	public void run() {
		try {
			int secondsLeft = currentActivity.getSecondsLeft();
			countToZero(secondsLeft);
			// Cleared before nextActivity, so the activity's own closeCountdownThread finds no
			// reference and does not interrupt this thread.
			finishThread();

			currentActivity.nextActivity();
		} catch (InterruptedException e) {
			isThreadInterrupted = true;
			e.printStackTrace();
		}
	}

	/**
	 * Count from seconds to zero. Between every second sleep 1000 millis.
	 * At every second check if thread was interrupted.
	 * @throws InterruptedException
	 */
	private void countToZero(int secondsLeft) throws InterruptedException {
		displayTime(secondsLeft);
		// A start value of 0 shows 0 and ends at once. With 5 the display shows 5, 4, 3, 2, 1, 0
		// over about five seconds.
		while (secondsLeft != 0) {
			// interrupted() also clears the flag. It ends the count as an interrupt during sleep
			// does, so run() opens no next activity.
			isThreadInterrupted = interrupted();
			if (isThreadInterrupted) {
				throw new InterruptedException();
			}
			Thread.sleep(1000);
			secondsLeft--;
			currentActivity.setSecondsLeft(secondsLeft);
			displayTime(secondsLeft);
		}
	}

	/**
	 * Update countdown activity from a different thread.
	 * Therefore need the countdown activity's update conversation handler.
	 * @param timeLeft to display
	 */
	private void displayTime(int timeLeft) {
		currentActivity.getUpdateConversationHandler().post(
				new SetTextToView(currentActivity.findViewById(R.id.countdown_view), String.valueOf(timeLeft)));
	}

	/**
	 * Change current activity, do not close thread if activity changes.
	 * @param newActivity {@link CountdownActivity} {@link #currentActivity}
	 */
	public static void activityChanged(CountdownActivity newActivity) {
		currentActivity = newActivity;
	}

	/**
	 * Stop {@link #reference} from countdown thread if is alive.
	 * Set {@link #reference} to null.
	 */
	public static void finishThread() {
		if (reference != null) {
			if (reference.isAlive()) {
				// Only requests the stop; the thread ends at its next check or sleep.
				reference.interrupt();
			}
			reference = null;
		}
	}

}
