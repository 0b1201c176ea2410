package com.alvino;

import android.view.View;
import android.widget.TextView;

/**
 * Class is needed for usage in UI-Thread - called e.g. by {@link android.app.Activity#runOnUiThread(Runnable)}.
 */
public class SetTextToView implements Runnable {
	private View view;
	private String text;
	
	public SetTextToView(View view, String text) {
		this.view = view;
		this.text = text;
	}
	
	@Override
	public void run() {
		// The view must be a TextView or this cast throws ClassCastException. The view is made
		// visible in case it was hidden.
		TextView textView = (TextView) view;
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
	}

}
