package com.ixsaro.network.method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.ixsaro.Caller;
import com.ixsaro.common.ReadLogToSendTask;
import com.ixsaro.common.VersionCheckTask;
import com.ixsaro.data.DataSet;
import com.ixsaro.network.AhoHttp;
import com.ixsaro.network.AhoHttpParameter;
import com.ixsaro.network.api.AhoApiOperation;
import com.ixsaro.service.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.milavio.android.medipharm.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.aho.AhoServer;

/** L4 AhoApiOperation, L5 HttpOperation, L6 Downloader, L7 VersionCheckTask, L8 ReadLogToSendTask. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	private Activity activity;
	private AhoServer server;
	/**
	 * The URL returned by server.start; every request parameter and download URL in the tests is
	 * built from it.
	 */
	private String base;

	/** A caller's receiver: keeps the codes, and each message with the code it came with. */
	static class Codes extends ResultReceiver {
		/**
		 * Holds every code in arrival order, including codes delivered without a bundle.
		 */
		final List<Integer> got = new ArrayList<>();
		/**
		 * Gets an entry only when a bundle arrives, so it can be shorter than got.
		 */
		final List<String> messages = new ArrayList<>();

		Codes() {
			super(null);
		}

		@Override
		protected void onReceiveResult(int code, Bundle data) {
			got.add(code);
			// Reads the API key first and falls back to the downloader's key, so one receiver
			// serves both kinds of job; a downloader failure, for example, is stored as "-1 fail".
			if (data != null) messages.add(code + " " + data.getString(AhoApiOperation.API_MESSAGE, data.getString(Downloader.BUNDLE_MESSAGE_STRING)));
		}
	}

	/** A caller's AhoApiOperation, reading the answer when it ends. */
	static class Api extends AhoApiOperation {
		final Codes codes = new Codes();

		Api(Context context, AhoHttpParameter parameter) {
			super(context, parameter);
			// The receiver is set in the constructor so that it is in place before start() posts
			// the first code.
			setReceiver(codes);
		}

		Codes run() throws InterruptedException {
			start();
			Thread.sleep(500); // the caller's main thread busy for a moment: the updates queue up
			// Blocks until the task is FINISHED, so the returned codes can be compared whole.
			StandIn.waitFor(() -> getStatus() == AsyncTask.Status.FINISHED);
			return codes;
		}

		DataSet answer() {
			// The parent's response DataSet, read only after run() has returned.
			return dsResponse;
		}
	}

	@Before
	public void start() throws Exception {
		activity = Caller.activity();
		// Clears stored auth info so that no test starts with credentials left by an earlier one.
		AhoHttp.clearAuthInfo(activity);
		server = new AhoServer(Caller.KEY);
		// Port 0 lets the server pick a free port; the returned base URL is what the tests connect
		// to.
		base = server.start(0, false);
	}

	@After
	public void stop() throws Exception {
		// Lets pending work settle before the server goes away.
		StandIn.settle();
		server.stop();
	}

	@Test
	public void apiOperationReportsItsStatusCodes() throws Exception {
		Api api = new Api(activity, Caller.parameter(activity, base, "/service", true, true, Caller.items()));
		// The full sequence must arrive in this order, ending in 0 for the successful call.
		assertEquals(List.of(1, 2, 0), api.run().got);
		// The answer's item table carries Caller.NAME in its first row, so the request went out
		// and its answer was read back.
		assertEquals(Caller.NAME, api.answer().getTable("item").Rows.getRow(0).getColumn("name"));
		assertEquals("end download", ShadowToast.getTextOfLatestToast());
	}

	private void assertError(List<Integer> codes, String message, AhoHttpParameter parameter) throws Exception {
		Codes got = new Api(activity, parameter).run();
		assertEquals(codes, got.got);
		// An error must leave exactly one message, and that message comes with code -1.
		assertEquals(List.of("-1 " + message), got.messages);
	}

	/** A refused call, an empty answer, and an AES key sealed under another server's RSA key. */
	@Test
	public void refusedEmptyAndUnreadableKeyEndInError() throws Exception {
		AhoHttpParameter refused = Caller.parameter(activity, base, "/service", false, false, Caller.items());
		// A key the server does not know, so the call is refused after the first code.
		refused.setApiKey("other-key");
		assertError(List.of(1, -1), "E1/unknown api key", refused);
		// An empty DataSet gives an empty answer: the call reaches code 2 before failing with -1.
		assertError(List.of(1, 2, -1), "responseBytes is null or empty", Caller.parameter(activity, base, "/service", false, false, new DataSet()));

		// A second server built with the same Caller.KEY; the third case sends its request to this
		// one instead of base.
		AhoServer restarted = new AhoServer(Caller.KEY);
		String other = restarted.start(0, false);
		try {
			// The message is assembled from the HTTP response message and code, here a 400.
			assertError(List.of(1, -1), "Connection fail. ResponseMessage : Bad AnyAesKey ResponseCode : 400",
					Caller.parameter(activity, other, "/service", false, true, Caller.items()));
		} finally {
			// In finally, so the second server stops even when an assert fails.
			restarted.stop();
		}
	}

	@Test
	public void httpOperationGivesItsAnswer() {
		HttpOperation operation = new HttpOperation(activity);
		operation.setParameter(Caller.parameter(activity, base, "/service", true, false, Caller.items()));
		Codes codes = new Codes();
		operation.setReceiver(codes);
		operation.start();
		StandIn.waitFor(() -> operation.getStatus() == AsyncTask.Status.FINISHED);
		// HttpOperation reports only 1 and then 0, with the message "0 success".
		assertEquals(List.of(1, 0), codes.got);
		assertEquals(List.of("0 success"), codes.messages);
		assertEquals(Caller.NAME, operation.getDataSetResponse().getTable("item").Rows.getRow(0).getColumn("name"));
		assertEquals("end download", ShadowToast.getTextOfLatestToast());
	}

	private Downloader download(String url, File to, Codes codes) {
		Downloader downloader = new Downloader(activity);
		// The destination is a file Uri; with setInstall(true) a successful download then starts
		// an activity for that Uri.
		downloader.enqueue(new Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(to)).setTitle("app"));
		downloader.setReceiver(codes);
		downloader.setInstall(true);
		downloader.start();
		StandIn.waitFor(() -> downloader.getStatus() == AsyncTask.Status.FINISHED);
		return downloader;
	}

	@Test
	public void downloaderStoresTheFileWithProgress() throws Exception {
		// 100,000 bytes from a fixed seed, so the served file is the same on every run.
		byte[] apk = new byte[100_000];
		new Random(1).nextBytes(apk);
		server.publish("app.apk", apk);
		File to = new File(activity.getFilesDir(), "app.apk");
		Codes codes = new Codes();
		// With a known Content-Length the last percent reached is 100.
		assertEquals(100, download(base + "/files/app.apk", to, codes).lastPercent);
		// Progress is not passed to the receiver: only the final 0 arrives.
		assertEquals(List.of(0), codes.got);
		assertEquals(List.of("0 success"), codes.messages);
		assertArrayEquals(apk, Files.readAllBytes(to.toPath()));
		// The installer activity is started with the stored file's Uri.
		assertEquals(Uri.fromFile(to), shadowOf(activity).getNextStartedActivity().getData());

		server.chunked = true; // no Content-Length
		File chunked = new File(activity.getFilesDir(), "chunked.apk");
		Codes noLength = new Codes();
		download(base + "/files/app.apk", chunked, noLength);
		assertEquals(List.of("0 success"), noLength.messages);
		// Without a length the bytes are still stored whole, and the installer starts as before.
		assertArrayEquals(apk, Files.readAllBytes(chunked.toPath()));
		assertEquals(Uri.fromFile(chunked), shadowOf(activity).getNextStartedActivity().getData());

		Codes missing = new Codes();
		download(base + "/files/none.apk", new File(activity.getFilesDir(), "none.apk"), missing);
		// A missing file gives -1 alone, without a success code before it.
		assertEquals(List.of(-1), missing.got);
		assertEquals(List.of("-1 fail"), missing.messages);
		assertNull(shadowOf(activity).getNextStartedActivity()); // no installer for a failed download

		// With the server stopped the connection fails, and that ends in the same "-1 fail".
		server.stop();
		Codes unreachable = new Codes();
		download(base + "/files/app.apk", new File(activity.getFilesDir(), "gone.apk"), unreachable);
		assertEquals(List.of("-1 fail"), unreachable.messages);
	}

	@Test
	public void versionCheckFindsTheLatestRelease() {
		server.publish("app-2.1.apk", new byte[] { 1 });
		// Publishes the file and releases it as 2.1, which is newer than the 1.0 handed to the
		// task.
		server.release("2.1", "app-2.1.apk");
		String[] found = new String[2];
		VersionCheckTask task = new VersionCheckTask(activity, "1.0", base + "/version");
		task.setOnVersioncheckListener((version, url) -> {
			found[0] = version;
			found[1] = url;
		});
		task.execute();
		// Waits on the listener instead of the task status, because the result arrives through the
		// callback.
		StandIn.waitFor(() -> found[0] != null);
		assertEquals("2.1", found[0]);
		// The URL is the server's files path plus the released file name.
		assertEquals(base + "/files/app-2.1.apk", found[1]);
	}

	@Test
	public void readLogSendsTheLogcatDump() throws Exception {
		// Robolectric log output goes to the file named by LOGCAT_BUFFER; autoflush writes each
		// line there as soon as it is logged.
		ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_BUFFER")), true);
		try {
			// Logcat filter specs: tag BOARD at error level, and every other tag silenced.
			new ReadLogToSendTask(activity).execute(new ArrayList<>(List.of("BOARD:E", "*:S")));
			// peek leaves the started intent in place for getNextStartedActivity below.
			StandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		} finally {
			ShadowLog.stream.close();
			// Reset to null so that later tests do not write to the closed stream.
			ShadowLog.stream = null;
		}
		// The started activity carries the send intent inside EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		String log = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(log, log.contains("E/BOARD: " + Build.BOARD));
		// An error line under another tag must be filtered out by "*:S".
		assertFalse(log, log.contains("E/BRAND"));
	}
}
