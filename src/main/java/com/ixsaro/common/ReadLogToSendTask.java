/*
 * Dumps the device log with logcat on a background thread while a cancelable progress dialog is
 * shown, then offers the newest part of the dump as a mail body through a share chooser.
 * onPreExecute opens the dialog and writes build details to the log. doInBackground runs logcat
 * and collects its output. onPostExecute closes the dialog, trims the text and starts the chooser;
 * the progress dialog field is shared across these steps.
 */
package com.ixsaro.common;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ReadLogToSendTask extends AsyncTask<ArrayList, Void, StringBuilder> {
	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * Upper bound on the characters kept from the dump; onPostExecute drops any older text beyond
	 * this.
	 */
	private static final int MAX_LOG_CHARS = 100 * 1000;
	private String logTag = "AnyWayLog";
	
	
	public ReadLogToSendTask (Context context) {
		this.context = context ;
	}

	/**
	 * The field is cleared after dismissing, so a second call does nothing.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	void showProgress(String title) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(title);
		progressDialog.setCancelable(true);
		// Cancelling the dialog cancels this task, and AsyncTask then calls onCancelled instead of
		// onPostExecute, so no chooser opens.
		progressDialog.setOnCancelListener(new ReadLogCancelListener(this));

		progressDialog.show();
	}

	/**
	 * The -d flag makes logcat dump the current buffer and exit, which lets the read loop end. The
	 * optional first param holds extra arguments: ["-s", "TAG"] gives "logcat -d -v time -s TAG".
	 */
	@Override
	protected StringBuilder doInBackground(ArrayList... params) {
		StringBuilder log = new StringBuilder();
		try {
			
			ArrayList<String> commandLine = new ArrayList<String>();
			commandLine.add("logcat");
			commandLine.add("-d");
			commandLine.add("-v");
			commandLine.add("time");

			ArrayList<String> filter = null;
			if (params != null && params.length > 0)
				filter = params[0];

			if (filter != null) {
				commandLine.addAll(filter);
			}

			Process process = Runtime.getRuntime().exec(
					commandLine.toArray(new String[0]));
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append("\n");
			}
			process.destroy();
		} catch (IOException e) {
			Log.e(logTag, "CollectLogTask.doInBackground failed", e);
		}
		// On IOException the text read so far is still returned, so the result is never null.
		return log;
	}

	protected void onPostExecute(StringBuilder log) {
		if (log != null) {
			dismissProgress();

			// keep only the newest part of the log
			int cutOffset = Math.max(log.length() - MAX_LOG_CHARS, 0);
			// Example: 130,000 characters give cutOffset 30,000, which removes the oldest 30,000
			// and keeps the last 100,000. With 50,000 characters cutOffset is 0 and nothing is
			// removed.
			if (cutOffset > 0) {
				log.delete(0, cutOffset);
			}

			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("plain/text");
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "log Send");
			sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "logs@mail.example" });
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, log.toString());
			try{
				// If no installed app handles the send intent, a short toast is shown instead of
				// the chooser.
				context.startActivity(Intent.createChooser(sendIntent,
						"Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context,
						"There are no email clients installed.",
						Toast.LENGTH_SHORT).show();
			}
		} else if (log == null) {
			dismissProgress();
			Toast.makeText(context, "Read Log Fail", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPreExecute() {
		showProgress("Read Log");
		
		// These lines are logged before doInBackground starts, so they appear in the dump that
		// logcat returns.
		Log.e("BOARD", Build.BOARD);
		Log.e("BRAND", Build.BRAND);
		Log.e("CPU_ABI", Build.CPU_ABI);
		Log.e("DEVICE", Build.DEVICE);
		Log.e("DISPLAY", Build.DISPLAY);
		Log.e("FINGERPRINT", Build.FINGERPRINT);
		Log.e("HOST", Build.HOST);
		Log.e("ID", Build.ID);
		Log.e("MANUFACTURER", Build.MANUFACTURER);
		Log.e("MODEL", Build.MODEL);
		Log.e("PRODUCT", Build.PRODUCT);
		Log.e("TAGS", Build.TAGS);
		Log.e("TYPE", Build.TYPE);
		Log.e("USER", Build.USER);
		Log.e("VERSION.CODENAME", Build.VERSION.CODENAME);
		Log.e("VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL);
		Log.e("VERSION.RELEASE", Build.VERSION.RELEASE);
		Log.e("VERSION.SDK", Build.VERSION.SDK);
		Log.e("VERSION.SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
		Log.e("TIME", String.valueOf(Build.TIME));
	}
}
