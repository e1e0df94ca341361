/*
 * Starts the server, builds LoginActivity and prints its title and every text view under the
 * content view, with hints, to standard output; it asserts nothing.
 */
package net.milavio.android.medipharm;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: the server stand-in and LoginActivity, printing what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchLoginScreen {
	@Test
	public void start() throws Exception {
		StandIn.start();
		// The address the app is pointed at is read from the medipharm.real.url system property.
		System.out.println("server stand-in at " + System.getProperty("medipharm.real.url"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		System.out.println("[" + login.getTitle() + "]");
		print(login.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	/**
	 * Walks the view tree depth first; EditText and Button extend TextView, so inputs and buttons
	 * are printed too.
	 */
	private static void print(View v) {
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			System.out.println(v.getClass().getSimpleName() + ": " + t.getText() + (t.getHint() != null ? " (" + t.getHint() + ")" : ""));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
