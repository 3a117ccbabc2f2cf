/*
 * The test launches the app as the device would, then walks the started screen's view tree
 * depth-first, printing each visible text view's text or, when it is empty, its hint in brackets.
 * It asserts nothing; its output records which screen follows the splash and what that screen
 * shows.
 */
package com.lorvilor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvilor.geolight.SplashScreen;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would: launches SplashScreen with the service bound, lets its delay
 * run, starts the screen it asks for and prints that screen's name and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.prepare();
		Host.routeService();
		// setup runs create, start and resume, so the splash's delayed work is posted.
		Robolectric.buildActivity(SplashScreen.class).setup();
		// Advances the main looper's clock two seconds so the splash's delayed posts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Robolectric only records the intent instead of starting the activity, so the intent is
		// read back and its activity built here from that same intent.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		System.out.println("Screen: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Hidden text views are skipped, while hidden groups are still walked and their text
		// children then fail isShown.
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
