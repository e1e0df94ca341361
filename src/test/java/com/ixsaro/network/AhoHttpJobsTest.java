/*
 * Runs the library's network calls against a local AhoServer under Robolectric. It covers AhoHttp
 * request, raw XML, upload and download; AhoHttpDialog and its listener; saving a DataTable to a
 * file and AhoUtil's answer and session helpers; and the two AndroidHttpClient classes and
 * AhoHttpClientBase over plain HTTP and TLS. Each test begins with cleared auth info and session
 * and a new server on its own base address. Each ends with StandIn.settle before the server stops.
 */
package com.ixsaro.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.ixsaro.Caller;
import com.ixsaro.data.DataSet;
import com.ixsaro.data.DataTable;
import com.ixsaro.network.ssl.EasySSLSocketFactory;
import com.ixsaro.util.AhoUtil;
import com.ixsaro.xml.AhoXMLComposer;
import com.ixsaro.xml.AhoXMLParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import net.milavio.android.medipharm.StandIn;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import standin.aho.AhoServer;

/** L2 AhoHttp, L3 AhoHttpDialog, L12 DataTable files and AhoUtil, L13 HTTP clients: against AhoServer. */
@RunWith(RobolectricTestRunner.class)
public class AhoHttpJobsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private AhoServer server;
	private String base;

	@Before
	public void start() throws Exception {
		// Clearing the stored auth info and session means a test cannot reuse what an earlier
		// test's server handed out.
		AhoHttp.clearAuthInfo(context);
		AhoHttpClientBase.clearSession();
		server = new AhoServer(Caller.KEY);
		base = server.start(0, false);
	}

	@After
	public void stop() throws Exception {
		StandIn.settle();
		server.stop();
	}

	/**
	 * Reads the given column of row 0 of the named table.
	 */
	private static Object cell(DataSet ds, String table, String column) {
		return ds.getTable(table).Rows.getRow(0).getColumn(column);
	}

	@Test
	public void requestKeepsTheSessionUnderEachEncodingAndMovesFiles() throws Exception {
		AhoHttp http = new AhoHttp();
		String session = null;
		// i runs through gzip/AES as off/off, off/on, on/off and on/on: gzip is i >= 2 and AES is
		// i odd.
		for (int i = 0; i < 4; i++) {
			DataSet answer = http.request(Caller.parameter(context, base, "/service", i >= 2, i % 2 == 1, Caller.items()));
			assertEquals("0", cell(answer, "default", "statecode"));
			assertEquals(Caller.NAME, cell(answer, "item", "name"));
			// The first answer's session is kept, and every later answer must carry the same one.
			if (session == null) session = (String) cell(answer, "default", "session");
			assertEquals(session, cell(answer, "default", "session"));
		}
		// A fresh AhoHttpParameter supplies the encryption key that the lower-level calls below
		// take as an argument.
		String key = new AhoHttpParameter().getEncryptionKey();
		String xml = http.requestToXML(base + "/service", AhoXMLComposer.toXML(Caller.items()), "UTF-8", true, true, key, Caller.KEY);
		// The raw XML answer must contain the session the earlier requests established.
		assertTrue(xml, xml.contains("<session>" + session + "</session>"));

		byte[] data = "보고서 \0\1\2".getBytes(StandardCharsets.UTF_8);
		// The server echoes the form parameters as "name=value;" and stores the bytes, including
		// the zero and control bytes, under the given file name.
		DataSet stored = http.upload("보고서.bin", null, Map.of("user", "kim"), base + "/upload", data, "UTF-8", true, true, key, Caller.KEY);
		assertEquals("user=kim;", cell(stored, "file", "params"));
		assertArrayEquals(data, server.file("보고서.bin"));
		DataTable asked = new DataTable();
		asked.Columns.Add("fileName");
		asked.Rows.Add(new String[] { "보고서.bin" });
		// The download asks for the file through a one-column table, here without gzip but with
		// AES. The answer's "binary" table returns the file name and the same bytes.
		DataSet got = http.download(base + "/download", AhoXMLComposer.toXML(asked), "UTF-8", false, true, key, Caller.KEY);
		assertEquals("보고서.bin", cell(got, "binary", "fileName"));
		assertArrayEquals(data, (byte[]) cell(got, "binary", "fileData"));
	}

	/** An answer sent chunked, without Content-Length, is read; so is one to a caller that set its device id first. */
	@Test
	public void chunkedAnswerAndADeviceIdSetBeforeTheContext() throws Exception {
		server.chunked = true;
		DataSet answer = new AhoHttp().request(Caller.parameter(context, base, "/service", true, true, Caller.items()));
		assertEquals(Caller.NAME, cell(answer, "item", "name"));

		// Both static fields are set to null through reflection, to recreate the state before any
		// device was read.
		for (String name : new String[] { "deviceId", "deviceInfo" }) { // as at the app's start: no device read yet
			Field field = AhoHttpParameter.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		// The device id is set on a parameter that has no context yet. The request afterwards must
		// still work, and getMdn must return the same id.
		new AhoHttpParameter().setDeviceID("01012345678");
		answer = new AhoHttp().request(Caller.parameter(context, base, "/service", false, false, Caller.items()));
		assertEquals(Caller.NAME, cell(answer, "item", "name"));
		assertEquals("01012345678", new AhoHttpParameter().getMdn());
	}

	@Test
	public void dialogHandsTheAnswerToItsListener() throws Exception {
		Activity activity = Caller.activity();
		AhoHttpDialog dialog = new AhoHttpDialog(Caller.parameter(activity, base, "/service", true, true, Caller.items()));
		Object[] closed = new Object[3];
		dialog.setAhoHttpListener((success, session, data) -> {
			closed[0] = success;
			closed[1] = session;
			closed[2] = data;
		});
		dialog.showDialog();
		// showDialog starts the request, and the test waits until the listener has set closed[0].
		StandIn.waitFor(() -> closed[0] != null);
		assertEquals(true, closed[0]);
		// The session handed to the listener is the one stored for the activity.
		assertEquals(AhoUtil.loadSession(activity), closed[1]);
		assertEquals(Caller.NAME, cell((DataSet) closed[2], "item", "name"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// a refused request leaves the dialog open with its error; Cancel then reports a failure
		AhoHttpParameter refused = Caller.parameter(activity, base, "/service", true, true, Caller.items());
		// The server does not accept this key, so the request is refused.
		refused.setApiKey("other-key");
		AhoHttpDialog again = new AhoHttpDialog(refused);
		again.setAhoHttpListener((success, session, data) -> closed[0] = success);
		closed[0] = null;
		again.showDialog();
		StandIn.waitFor(() -> again.closed);
		// Once again.closed is true, the dialog's positive button is pressed, and the listener
		// must then report false.
		again.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(() -> closed[0] != null);
		assertEquals(false, closed[0]);
	}

	@Test
	public void answerTableSavesToAFileAndAhoUtilReadsTheAnswer() throws Exception {
		DataSet answer = new AhoHttp().request(Caller.parameter(context, base, "/service", false, false, Caller.items()));
		assertTrue(AhoUtil.isResponseSuccess(answer));
		assertEquals("ok", AhoUtil.getResponseMessage(answer));
		// AhoUtil reads success, message and session from the answer, and the session matches the
		// one saved for the context.
		assertEquals(AhoUtil.loadSession(context), AhoUtil.getSession(answer));
		AhoUtil.SaveSession(context, "S9");
		assertEquals("S9", AhoUtil.loadSession(context));
		AhoUtil.MessageBox(Caller.activity(), "알림", "저장했습니다.", false);
		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, box.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper's pending work lets the click take effect before isShowing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(box.isShowing());

		DataTable items = answer.getTable("item");
		items.setPrimaryKey("code");
		items.Rows.Add(new String[] { "B2", "해열제" });
		items.Rows.Add(new String[] { "C3", "소화제" });
		// The rows are A1, B2 and C3. Removing index 1 drops B2, so the file holds A1 and C3.
		items.Rows.Remove(1);
		File file = new File(context.getFilesDir(), "item.table");
		items.wirteToFile(file.getPath());
		DataTable loaded = DataTable.readFromFile(file.getPath());
		// getHashCodeData joins every value in row and column order, and getHashCodeSchema joins
		// the column names. The loaded table must therefore hold exactly A1/NAME and C3.
		assertEquals("A1" + Caller.NAME + "C3소화제", loaded.getHashCodeData());
		assertEquals("codename", loaded.getHashCodeSchema());
		// The primary key survives the file round trip: B2 is not found and C3 is.
		assertNull(loaded.Rows.Find("B2"));
		assertEquals("소화제", loaded.Rows.Find("C3").getColumn("name"));
	}

	/** Under the host's own TLS stack, which reads the trust store the device would hold. */
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void httpClientsReachTheStandIn() throws Exception {
		server.publish("a.txt", "파일".getBytes(StandardCharsets.UTF_8));
		// Both AndroidHttpClient classes, each with its own delegate class, must fetch the
		// published file as UTF-8 text.
		for (HttpClient client : new HttpClient[] { AndroidHttpClient.newInstance("test"), com.ixsaro.network.method.AndroidHttpClient.newInstance("test") })
			assertEquals("파일", EntityUtils.toString(client.execute(new HttpGet(base + "/files/a.txt")).getEntity(), "UTF-8"));

		AhoHttpClientBase clientBase = new AhoHttpClientBase();
		// getAuthToken is called on the same clientBase before each request, once for each server.
		clientBase.getAuthToken(base + "/auth", Caller.KEY);
		byte[] answer = clientBase.request(base + "/service", AhoXMLComposer.toXML(Caller.items()).getBytes(StandardCharsets.UTF_8), true, true,
				"AES_KEY_16_CHARS", null, Caller.KEY);
		assertEquals(Caller.NAME, cell(AhoXMLParser.parse(answer), "item", "name"));
		// another server, with its own RSA key, answering chunked: the client seals the AES key under the new key and reads the body
		AhoServer other = new AhoServer(Caller.KEY);
		other.chunked = true;
		String second = other.start(0, false);
		try {
			// The same clientBase asks the second server for its key before calling it. That
			// server's answer arrives chunked.
			clientBase.getAuthToken(second + "/auth", Caller.KEY);
			answer = clientBase.request(second + "/service", AhoXMLComposer.toXML(Caller.items()).getBytes(StandardCharsets.UTF_8), true, true,
					"AES_KEY_16_CHARS", null, Caller.KEY);
			assertEquals(Caller.NAME, cell(AhoXMLParser.parse(answer), "item", "name"));
		} finally {
			other.stop();
		}

		// over TLS: the device's trust store and host name check are the stand-in's certificate and
		// a standard verifier here
		AhoServer tls = new AhoServer(Caller.KEY);
		String secure = tls.start(0, true);
		tls.publish("a.txt", "보안".getBytes(StandardCharsets.UTF_8));
		// The trust store properties point at the server's store only for this block. The finally
		// restores the previous verifier, clears both properties and stops the server, even if the
		// fetch fails.
		System.setProperty("javax.net.ssl.trustStore", AhoServer.trustStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
		try {
			AndroidHttpClient client = AndroidHttpClient.newInstance("test");
			client.getConnectionManager().getSchemeRegistry()
					.register(new Scheme("https", EasySSLSocketFactory.getSocketFactory(), Integer.parseInt(secure.replaceAll(".*:", ""))));
			assertEquals("보안", EntityUtils.toString(client.execute(new HttpGet(secure + "/files/a.txt")).getEntity(), "UTF-8"));
		} finally {
			HttpsURLConnection.setDefaultHostnameVerifier(platform);
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			tls.stop();
		}
	}
}
