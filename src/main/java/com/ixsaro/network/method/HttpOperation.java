/*
 * Fetches the raw response bytes for one AhoHttpParameter in the background and leaves parsing to
 * the caller. After completion, the caller calls getDataSetResponse or getDataObjects. The outcome
 * is kept in operationStatus rather than sent stage by stage. onPreExecute sends 1, doInBackground
 * ends with 0, or -1 plus the exception message, and onPostExecute sends that final code. Set the
 * parameter and receiver before start.
 */
package com.ixsaro.network.method;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.ixsaro.data.DataSet;
import com.ixsaro.network.AhoHttp;
import com.ixsaro.network.AhoHttpParameter;
import com.ixsaro.service.ResultReceiver;
import com.ixsaro.xml.AhoXMLParser;

import java.util.ArrayList;

public class HttpOperation extends AsyncTask<String, Integer, Long>{
	static public final String BUNDLE_MESSAGE_STRING = "message";
	
	Context context = null;
	Handler handler = null;
	
	/**
	 * Values assigned in this class are 1 before the run, 3 while requesting, 2 once the bytes
	 * arrive, and finally 0 or -1.
	 */
	private int operationStatus = 1;
	private String  operationMessage = null;

	AhoHttpParameter parameter = null;
	
	byte[]  responseBytes = null;
	ResultReceiver receiver = null;
	
	public HttpOperation(Context context){
		super();
		this.context  = context;
	}
	
	@Override
	protected Long doInBackground(String... params) {
		
		operationStatus = 3;
		
		AhoHttp ahoHttp = new AhoHttp();

		try {
			
			// These codes reach only the empty onProgressUpdate, so the receiver never sees them.
			publishProgress(2);

			byte[] bytes = ahoHttp.requestToBytes(parameter);
				
			publishProgress(3);
			
			responseBytes = bytes;
			
			// Replaced by 0 just below, so after the run only 0 or -1 remains.
			operationStatus = 2;
			
		} catch (Exception e) {
			e.printStackTrace();
			operationStatus = -1;
			operationMessage = e.getMessage();
		}
		
		// anything but an error ends as finished
		if (operationStatus != -1) {
			operationStatus = 0;
		}
		
		return 0L;
	}
	
	/**
	 * Decodes the bytes as UTF-8. Any failure, including null responseBytes after a failed or
	 * unfinished run, is caught and yields null.
	 */
	public ArrayList  getDataObjects() { 
		ArrayList dataObjects = null;
		try {
			dataObjects = AhoXMLParser.XmlToDataObject(new String(responseBytes, "UTF-8"), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return dataObjects;
	}
	
	public DataSet getDataSetResponse() {
		try {
			
			// Returns null if parsing throws, for example when no bytes were fetched.
			return AhoXMLParser.parse(responseBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public int getOperationStatus() {
		return operationStatus;
	}
	
	public String getOperationStatus_message() {
		return operationMessage;
	}
	
	@Override
	protected void onCancelled() {
		if (receiver != null) {
			Bundle  bundle = new Bundle();
			bundle.putString(HttpOperation.BUNDLE_MESSAGE_STRING, "fail");
			// Cancellation reports -1 with "fail", the same code as an error.
			receiver.send(-1, bundle);
		}
		
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Long result) {
		Toast.makeText(this.context,  "end download", Toast.LENGTH_SHORT).show();
		 
		try {
			if (receiver != null) {	
				Bundle  bundle = new Bundle();
				// The message is always "success" here, so the result code, 0 or -1, is what tells
				// the receiver the outcome.
				bundle.putString(HttpOperation.BUNDLE_MESSAGE_STRING, "success");
				receiver.send(operationStatus, bundle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPreExecute() {
		Toast.makeText(this.context,  "start download", Toast.LENGTH_SHORT).show();
		operationStatus = 1;
		if (receiver != null) {
			receiver.send(1, null);
		}
		
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	
	public void setParameter(AhoHttpParameter parameter) {
		this.parameter = parameter;
	}
	
	public void setReceiver(ResultReceiver receiver) {
		this.receiver = receiver;
	}
	
	
	public void start() {
		super.execute();
	}
	
}
