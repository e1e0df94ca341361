/*
 * Helpers shared by the Robolectric tests. start() runs a fresh local server and points both of
 * the app's base-address properties at it. waitFor() drives the main looper while polling a
 * condition, and the other helpers build on it to log in, catch an alert's message, and wait out
 * background threads. The server is held in one static field, so start() must run before
 * baseData(), and baseData() reads the user that a login stored.
 */
package net.milavio.android.medipharm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import net.milavio.common.MobizDbAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.MedipharmServer;

/** Test helpers: the server stand-in on a free loopback port, waiting, logging in. */
public final class StandIn {
	/**
	 * The one running server: start() replaces it and baseData() queries it.
	 */
	private static MedipharmServer server;

	/** A fresh server stand-in, seeded from stubs/server/data; both base addresses point at it. */
	public static MedipharmServer start() throws Exception {
		// The previous test's server is stopped first, so its port and its changed data don't
		// linger.
		if (server != null) server.stop();
		server = new MedipharmServer(new File("stubs/server/data"));
		// Port 0 lets the server take any free port, and the value start returns becomes the port
		// of the base address.
		String base = "http://127.0.0.1:" + server.start(0);
		System.setProperty("medipharm.test.url", base);
		System.setProperty("medipharm.real.url", base);
		return server;
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		// The looper is idled before each check, so work that background tasks post to the main
		// thread runs between polls; a condition of true idles it once and returns.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until no other thread runs the app's code and the main looper is idle, so that no late answer lands in the next test's setup. */
	public static void settle() {
		// Both conditions must hold together, because an idle looper can still receive a post from
		// a thread that is still talking to the server.
		waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle()
				&& threadsRunning(f -> f.getClassName().matches("(net\\.milavio|com\\.ixsaro|kr\\.co\\.zendero|kicc|com\\.bixolon)\\..*")) == 0);
	}

	/** How many live threads run cls's own run(): a screen's card-reading loops. */
	public static long readLoops(Class<?> cls) {
		// Only threads inside that class's own run() are counted, not threads that merely passed
		// through the class.
		return threadsRunning(f -> f.getClassName().equals(cls.getName()) && f.getMethodName().equals("run"));
	}

	/** How many live threads other than this one have a frame that matches. */
	private static long threadsRunning(Predicate<StackTraceElement> frame) {
		// The calling thread is left out because its own stack holds the test's frames under the
		// same packages, which would keep settle() from ever reaching zero; a thread counts once
		// however many of its frames match.
		return Thread.getAllStackTraces().entrySet().stream()
				.filter(t -> t.getKey() != Thread.currentThread() && Arrays.stream(t.getValue()).anyMatch(frame)).count();
	}

	/** Runs the action, waits for the alert dialog it brings and returns its message. */
	public static String messageAfter(Runnable action) {
		// The dialog present before the action is remembered, so an older alert is not taken for
		// the new one.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		// ProgressDialog is an AlertDialog, so a spinner shown while the app waits on the server
		// is skipped until the real message replaces it; an action that brings no alert fails
		// after waitFor's 20 seconds.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Fills the app's base tables for the logged-in user straight from the stand-in's tables. */
	public static void baseData() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		MobizDbAdapter db = new MobizDbAdapter(RuntimeEnvironment.getApplication()).open();
		copy(db, "EMP", server.query("SELECT * FROM EMP"));
		copy(db, "DEPT", server.query("SELECT * FROM DEPT"));
		// Customers and items are filtered by the EmpSeq and DeptSeq that login stored in
		// CurrentUser; without a login the parameter is the empty default.
		copy(db, "CUST", server.query("SELECT * FROM CUST WHERE EMPSEQ = ?", prefs.getString("EmpSeq", "")));
		copy(db, "ITEM", server.query("SELECT * FROM ITEM WHERE DEPTSEQ = ?", prefs.getString("DeptSeq", "")));
		copy(db, "CODE", server.query("SELECT * FROM CODE"));
		db.close();
	}

	private static void copy(MobizDbAdapter db, String table, List<String[]> rows) {
		// The table is cleared with no condition before the rows are inserted, so the copy
		// replaces what was there rather than adding to it.
		db.deleteData(table, null);
		for (String[] row : rows) db.insertData(table, row);
	}

	/** Logs in through LoginActivity as the user does and waits until it opens the main menu. */
	public static LoginActivity login(String id, String password) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the fields are filled.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.tbx_id)).setText(id);
		((EditText) login.findViewById(R.id.tbx_pass)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// peek leaves the started intent queued, so callers can still take it with
		// getNextStartedActivity; any started activity ends the wait, an install prompt included.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}
}
