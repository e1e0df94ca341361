/*
 * doInBackground picks the test or real base address from the "isDebug" flag in the "CurrentUser"
 * preferences. It posts each HttpStruct in turn as a form, then checks and unframes each answer.
 * With toTable set, each answer's records replace the rows of that struct's table. The first
 * failing struct stops the run, and mResult.data keeps the last answer or an error text. A
 * non-cancelable progress dialog shows from onPreExecute until onPostExecute, which hands the
 * outcome to the context; the context must implement MobizHttpRequestLisener.
 */
package net.milavio.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts each HttpStruct to the server and hands the answer to the context, which is the
 * listener. The answer is framed: a 3-character status, one separator, the records (◈ between
 * records, ● between fields) and one closing character; status "200" is a failure.
 */
public class MobizHttpRequest extends AsyncTask<HttpStruct, Void, Boolean> {
	private static final String TAG = "MobizHttpRequest";

	public interface MobizHttpRequestLisener {
		void onFinishMobizHttpRequest(boolean result, resultclass data, String tag);
	}

	/**
	 * param echoes the constructor's param, with null turned into "". data holds the last unframed
	 * records or an error message.
	 */
	public static class resultclass {
		public String param;
		public String data;
	}

	/** Base address of the test server; the system property medipharm.test.url overrides it. */
	public static String getTURL() {
		return System.getProperty("medipharm.test.url", "http://127.0.0.1:8080");
	}

	/** Base address of the real server; the system property medipharm.real.url overrides it. */
	public static String getRURL() {
		return System.getProperty("medipharm.real.url", "http://127.0.0.1:8080");
	}

	private final Context mContext;
	private final String mTag;
	private final String mMessage;
	private final boolean mToTable;
	private final resultclass mResult = new resultclass();
	private ProgressDialog mDialog;

	public MobizHttpRequest(Context ctx, String tag, String progressMessage, String param, boolean toTable) {
		mContext = ctx;
		mTag = tag;
		mMessage = progressMessage;
		mToTable = toTable;
		mResult.param = param == null ? "" : param;
		mResult.data = "";
	}

	@Override
	protected void onPreExecute() {
		mDialog = ProgressDialog.show(mContext, "", mMessage, true, false);
	}

	@Override
	protected Boolean doInBackground(HttpStruct... structs) {
		SharedPreferences prefs = mContext.getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		String base = prefs.getBoolean("isDebug", false) ? getTURL() : getRURL();
		try {
			for (HttpStruct hs : structs) {
				String answer = post(base + hs.page, hs.param);
				// Five characters is the smallest framed answer: 3 for the status, 1 separator and
				// 1 closing character. A shorter answer gives a fixed no-answer text. Status "200"
				// gives the text getHTTPResultMsg builds from the answer.
				if (answer.length() < 5 || answer.startsWith("200")) {
					mResult.data = answer.length() < 5 ? "서버 응답이 없습니다." : MobizCommon.getHTTPResultMsg(answer);
					return false;
				}
				// Strips the status, the separator and the closing character. For a 12-character
				// answer, data is characters 4 through 10.
				mResult.data = answer.substring(4, answer.length() - 1);
				if (mToTable) storeTable(hs.table_name, mResult.data);
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "request failed", e);
			mResult.data = "서버 연결에 실패하였습니다.\n" + e.getMessage();
			return false;
		}
	}

	private static String post(String address, String[] params) throws Exception {
		StringBuilder body = new StringBuilder();
		// A null params array sends an empty body.
		for (String p : params == null ? new String[0] : params) {
			int eq = p.indexOf('=');
			if (body.length() > 0) body.append('&');
			// Only the part after the first '=' is URL-encoded. A parameter without '=' has eq =
			// -1, so the whole string is encoded with no name.
			body.append(p.substring(0, eq + 1)).append(URLEncoder.encode(p.substring(eq + 1), "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(60000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = con.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// Any status other than 200 throws, and doInBackground reports that as a connection
		// failure.
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new Exception("HTTP " + con.getResponseCode());
		InputStream in = con.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		in.close();
		// trim removes whitespace around the frame, so the length check and substring arithmetic
		// see only the framed text.
		return buf.toString("UTF-8").trim();
	}

	/** Replaces the table's rows with the records, each stored positionally. */
	private void storeTable(String table, String records) {
		MobizDbAdapter db = new MobizDbAdapter(mContext);
		db.open();
		try {
			db.startTran();
			// The old rows are deleted in the same transaction as the inserts. succeedTran is
			// reached only when every insert has returned, and the finally block always ends the
			// transaction and closes the database.
			db.deleteData(table, null);
			for (String rec : records.split("◈")) {
				// Empty pieces, such as one after a trailing ◈, are skipped.
				if (rec.length() == 0) continue;
				// A positive limit makes split keep trailing empty fields, which split without a
				// limit would drop. A record ending in ● therefore still gives its empty last
				// value.
				db.insertData(table, rec.split("●", MobizCommon.getStringCount(rec, '●') + 1));
			}
			db.succeedTran();
		} finally {
			db.endTran();
			db.close();
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Only a dialog still showing is dismissed; the listener is called either way.
		if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
		((MobizHttpRequestLisener) mContext).onFinishMobizHttpRequest(result, mResult, mTag);
	}
}
