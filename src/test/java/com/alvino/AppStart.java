/*
 * Launches the activity the manifest marks as launcher, using the same launch intent, and runs it
 * through Robolectric's full setup. It then prints the message of any alert dialog still showing,
 * followed by every visible text view in the window. The print method walks the view tree
 * depth-first, so the output follows layout order.
 */
package com.alvino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part: starts the manifest's launcher activity under Robolectric, on a device with an
 * accelerometer and a proximity sensor, and prints what the screen shows. Run it with
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are registered before the activity is built because the launcher reads the
		// sensor list during setup; MainActivityTest shows that missing sensors leave their
		// toggles disabled.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));

		// The launch intent is passed on to buildActivity so the activity sees it. If the manifest
		// has no launcher activity, the intent is null and getComponent throws a
		// NullPointerException.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, resume and makes the activity visible, so any dialog shown at
		// startup already exists when it is checked below.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was dismissed during startup is skipped; only one still on screen is
		// printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[dialog] " + shadowOf(dialog).getMessage());
		}
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Groups are only descended into and never printed, so only leaf text views produce
		// output.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		} else if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty field prints its hint in parentheses instead; a missing hint prints as
			// "(null)" through string concatenation.
			String text = tv.getText().length() > 0 ? tv.getText().toString() : "(" + tv.getHint() + ")";
			System.out.println("[" + view.getClass().getSimpleName() + "] " + text);
		}
	}
}
