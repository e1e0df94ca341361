/*
 * Runs one HTTP request off the UI thread and parses the response bytes into a DataSet, reporting
 * each stage to an optional ResultReceiver. doInBackground publishes the Request and Parsing
 * codes, and onProgressUpdate forwards them on the UI thread. A failure stores the exception
 * message and publishes Error. onPostExecute sends Finished only after a successful parse, and
 * cancellation sends Canceled. Set the parameter, receiver and autoRetry before start.
 */
package com.ixsaro.network.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.ixsaro.data.DataSet;
import com.ixsaro.network.AhoHttp;
import com.ixsaro.network.AhoHttpParameter;
import com.ixsaro.service.ResultReceiver;

public class AhoApiOperation extends AsyncTask<String, Integer, Long>{
	public static final String API_STATUS = "api_status";
	public static final String API_MESSAGE = "api_msg";
	
	Context context = null;
	protected AhoHttpParameter ahoHttpParameter;
	
	protected DataSet dsResponse = null;
	ResultReceiver receiver = null;
	
	String errorMessage = null;
	/**
	 * Set only after parsing returns, so onPostExecute never sends Finished for a failed or
	 * unparsed response.
	 */
	boolean succeeded = false;
	int retryCount = 0;
	boolean autoRetry = false;
	
	public AhoApiOperation(Context context, AhoHttpParameter ahoHttpParameter) {
		super();
		this.context  	   = context;
		this.setParameter(ahoHttpParameter);	
		
		retryCount =  0;		
	}
	
	@Override
	protected Long doInBackground(String... params) {
		// retryCount numbers the attempts. With autoRetry, attempts 1 and 2 may fail and loop
		// again, and a failure at retryCount 3 reports Error, so there are at most three tries.
		// Without autoRetry the first failure ends the loop.
		retryCount = 1;
		
		long  length = 0;
	
		while(true) {
			AhoHttp ahoHttp = new AhoHttp();

			try {
				publishProgress(AhoAPIStatus.Request.status());

				byte[] bytes = ahoHttp.requestToBytes(ahoHttpParameter);
					
				publishProgress(AhoAPIStatus.Parsing.status());
				
				dsResponse = AhoHttp.parseResponseBytes(bytes, ahoHttpParameter.getEncoding());
			
				succeeded = true;
				
				break;
				
			} catch (Exception e) {
				e.printStackTrace();
				
				// without auto retry, or after the last retry, report the error
				if (!autoRetry || retryCount > 2) {
					e.printStackTrace();
					errorMessage = e.getMessage();
					publishProgress(AhoAPIStatus.Error.status());
					break;
				}

				retryCount += 1;
			}
		}
		
		return length;
	}
	
	public void setParameter(AhoHttpParameter ahoHttpParameter){
		this.ahoHttpParameter = ahoHttpParameter;
	}
	
	public void setAutoRetry(boolean autoRetry) {
		this.autoRetry = autoRetry;
	}
		
	public void start() { 
		super.execute();
	}
	
	@Override
	protected void onPreExecute() {
		Toast.makeText(this.context,  "start download", Toast.LENGTH_SHORT).show();
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (receiver != null) {
			// Error goes out with a Bundle holding the code and the message. Clearing errorMessage
			// afterwards means the message is delivered only once.
			if (errorMessage != null && values[0] == AhoAPIStatus.Error.status()) {
				Bundle bundle = new Bundle();
				bundle.putInt(AhoApiOperation.API_STATUS, values[0]);
				bundle.putString(AhoApiOperation.API_MESSAGE, errorMessage);
				receiver.send(values[0], bundle);
				errorMessage  = null;
			} else {
				receiver.send(values[0], null);
			}	
		}
		
	}
	
	@Override
	protected void onPostExecute(Long result) {
		Toast.makeText(this.context,  "end download", Toast.LENGTH_SHORT).show();
		 
		try {
			// A failed run has already sent Error from doInBackground, so the receiver gets one
			// terminal code either way.
			if (receiver != null && succeeded) {	
				receiver.send(AhoAPIStatus.Finished.status(), null);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCancelled() {
		if (receiver != null) {
			receiver.send(AhoAPIStatus.Canceled.status(), null);
		}
		
		super.onCancelled();
	}
	
	public void setReceiver(ResultReceiver receiver) {
		this.receiver = receiver;
	}
	

}
