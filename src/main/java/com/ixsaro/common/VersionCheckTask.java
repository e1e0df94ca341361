/*
 * Fetches a small XML document on a background thread behind a cancelable progress dialog,
 * extracts a latest version and a download address, and hands both to a registered listener.
 * onPreExecute shows the dialog. doInBackground performs the request and stores the parsed values
 * in fields, which onPostExecute reads on the UI thread. The listener must be set before execute
 * for the result to be delivered.
 */
package com.ixsaro.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class VersionCheckTask extends AsyncTask<ArrayList, Void, Long> {
	private ProgressDialog progressDialog;
	private Context context;
	private String logTag = "AnyWayLog";
	private String currentVersion = null;
	/**
	 * Holds the request address until a successful parse replaces it with the download address
	 * from the response.
	 */
	private String url = null;
	private String latestVersion = null;
	
	private IVersionCheck listener = null;
	
	/**
	 * Receives the parsed version and download address after a successful check.
	 */
	public interface IVersionCheck {
		void onVersionCheckListner(String latestVersion, String dnLoadurl);
	}
	
	public VersionCheckTask (Context context, String currentVersion, String updateUrl) {
		this.context = context ;
		this.currentVersion = currentVersion;
		this.url = updateUrl;
		this.latestVersion = null;
	}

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
		progressDialog.setOnCancelListener(new VersionCheckCancelListener(this));

		progressDialog.show();
	}

	@Override
	protected Long doInBackground(ArrayList... params) {
		// Returns 1 when the request and parse finish without an exception and 0 otherwise;
		// onPostExecute uses this to choose between the listener and the failure toast.
		Long result = 0L;
		String line = null;
		
		try {
			URL latestVerUrl = null;
			HttpURLConnection httpConnection = null;
			try {
				latestVerUrl = new URL(url);
				
				httpConnection = (HttpURLConnection)latestVerUrl.openConnection();
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
		            BufferedReader br = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
		        	String response = "";
		        	// Lines are joined without separators, so the markup is matched as one
		        	// continuous string.
		        	while((line = br.readLine()) != null){
		            	response += line;
		    		}
		        	Log.i("tag",response);
		        	// response has the form <version>...</version><url>...</url>
		        	String[] parts = response.replaceAll("<\\?xml version=\\'1.0\\' encoding=\\'UTF-8\\'\\?><AnyWay><release><row><version>", "").replaceAll("</url></row></release></AnyWay>", "").split("</version><url>");
		        	// Example: a body that has the expected prefix and ends
		        	// "<version>1.2</version><url>X</url></row></release></AnyWay>" becomes
		        	// "1.2</version><url>X", which splits into "1.2" and "X". A body lacking the
		        	// separator yields one part, so parts[1] throws and the outer catch sets the
		        	// result to 0.
		        	this.latestVersion = parts[0];
		        	this.url = parts[1];
				} else {
					System.out.println("HTTP connection response !=  HTTP_OK");
				}
				result = 1L;
		    } catch (MalformedURLException e) {
		    	e.printStackTrace();
		    	result = 0L;
		    } catch(IOException e) {
		    	e.printStackTrace();
		    	result = 0L;
		    } finally {
		    	if (httpConnection != null) {
		    		httpConnection.disconnect();
		    	}
		    }
		} catch (Exception e) {
			e.printStackTrace();
			result = 0L;
		}
		return result;
	}

	protected void onPostExecute(Long result) {
		if (result > 0L) {
			dismissProgress();
			
			if (listener != null) {
				listener.onVersionCheckListner(this.latestVersion, this.url);
			}
		} else if (result == 0) {
			dismissProgress();
			Toast.makeText(context, "Check Version Fail", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPreExecute() {
		showProgress("Check Version");
	}
	
	public void setOnVersioncheckListener(IVersionCheck listener) {
		this.listener = listener;
	}
}
