/*
 * Shows a spinner progress dialog while a daemon RequestThread performs a request described by an
 * AhoHttpParameter. The expected order is construct, optionally set a listener, call showDialog,
 * then call close. The flags and handler are package-visible so that the thread and the handler
 * can share state with this object.
 */
package com.ixsaro.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class AhoHttpDialog
{
	static String requestTag = "Request";
	AhoHttpParameter parameter = null;
	ProgressDialog progressDialog = null;
	private RequestThread workerThread = null;
	boolean cancelled = false;
	boolean closed = false;
	boolean paused = false;
	private Context context = null;
	AhoHttpListener listener = null;
	Handler handler = new DialogHandler(this);
	
	/**
	 * Throws when the parameter or its context is null, because the dialog cannot be built without
	 * a context.
	 */
	public AhoHttpDialog(AhoHttpParameter ahoHttpParameter) throws Exception
	{
		parameter = ahoHttpParameter;
		if(parameter == null)
			throw new Exception("ahoHttpParameter is null");
		context = parameter.getContext();
		if(context == null)
			throw new Exception("ahoHttpParameter.getContext() is null");
		InitializeDialog();
	}

	final void resetState()
	{
		cancelled = false;
		closed = false;
		paused = false;
	}
	
	protected void InitializeDialog()
	{
		if(parameter != null && context != null)
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Request to server.");
			// Back-key dismissal is turned off, so the dialog ends only through the Cancel button
			// or close.
			progressDialog.setCancelable(false);
			progressDialog.setButton("Cancel", new CancelListener(this));
		}
	}

	/**
	 * Close dialog and terminate Thread
	 */
	public void close()
	{
		closed = true;
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			// Because close sets progressDialog to null, calling showDialog again afterwards
			// throws NullPointerException.
			progressDialog = null;
		}
		if(workerThread != null)
		{
			workerThread.interrupt();
			workerThread = null;
		}
	}
	
	public AhoHttpListener getAhoHttpListener()
	{
		return listener;
	}

	public void setAhoHttpListener(AhoHttpListener listener)
	{
		this.listener = listener;
	}

	public void showDialog()
	{
		progressDialog.show();
		workerThread = new RequestThread(this);
		// As a daemon, the thread does not keep the process alive on its own.
		workerThread.setDaemon(true);
		workerThread.start();
	}
}
