/*
 * Runs one request for an AhoHttpDialog off the main thread and reports each stage to the dialog's
 * handler as a DialogMessage. performRequest sends the request through AhoHttp, posts a parsing
 * notice, parses the returned bytes into a DataSet and posts a done message carrying the data and
 * its session. It checks the dialog's cancelled flag between stages, and its finally block always
 * sets closed, which ends CancelListener's wait loop.
 */
package com.ixsaro.network;

import android.os.Message;
import android.util.Log;

import com.ixsaro.data.DataSet;
import com.ixsaro.util.AhoUtil;

class RequestThread extends Thread
{
	final AhoHttpDialog dialog;
	RequestThread( final AhoHttpDialog dialog)
	{
		this.dialog = dialog;
	}

	public boolean performRequest( AhoHttpParameter param)
	{
		try {
			Thread.sleep(50L);
		} catch (InterruptedException e) {
		}

		try {
			String encoding = param.getEncoding();

			// cancelled is set by CancelListener. Each check returns before another message is
			// posted.
			if (this.dialog.cancelled) {
				return false;
			}

			AhoHttp ahoHttp = new AhoHttp();

			byte[] requestBytes = ahoHttp.requestToBytes(param);
			// Taken only when buildPublicKey returns null, since the second test is then true as
			// well; the done message carries any status detail, so DialogHandler closes the dialog
			// and reports no data.
			if ((ahoHttp.buildPublicKey() == null) && (!"0".equals(ahoHttp.buildPublicKey()))) {
				DialogMessage message = new DialogMessage(this.dialog);
				message.setDone(true);
				message.setVisible(false);
				if (ahoHttp.getStatusDetail() != null) {
					message.setMessage(ahoHttp.getStatusDetail());
				}
				Message dialogMessage = this.dialog.handler.obtainMessage();
				dialogMessage.obj = message;
				this.dialog.handler.sendMessage(dialogMessage);
				return false;
			}

			DialogMessage message = new DialogMessage(this.dialog);
			message.setDone(false);
			message.setVisible(true);
			message.setMessage("Parsing response data.");

			Message dialogMessage = this.dialog.handler.obtainMessage();
			dialogMessage.obj = message;
			if (this.dialog.cancelled) {
				return false;
			}

			this.dialog.handler.sendMessage(dialogMessage);

			// The bytes returned by requestToBytes are the server's reply, parsed with the same
			// encoding the request used.
			DataSet responseData = AhoHttp.parseResponseBytes(requestBytes, encoding);

			message = new DialogMessage(this.dialog);
			message.setDone(true);
			message.setVisible(true);
			message.setSession(AhoUtil.getSession(responseData));
			message.setData(responseData);
			message.setMessage("Finished.");
			dialogMessage = this.dialog.handler.obtainMessage();
			dialogMessage.obj = message;
			if (this.dialog.cancelled) {
				return false;
			}

			// Set just before the final done message is posted.
			this.dialog.paused = true;
			this.dialog.handler.sendMessage(dialogMessage);
		} catch (Exception e) {
			Log.e(AhoHttpDialog.requestTag, e.toString());
			e.printStackTrace();

			DialogMessage message = new DialogMessage(this.dialog);
			// Errors post a message that is not done, so the handler shows the exception text but
			// neither closes the dialog nor calls the listener.
			message.setDone(false);
			message.setVisible(false);
			message.setMessage(e.toString());
			Message dialogMessage = this.dialog.handler.obtainMessage();
			dialogMessage.obj = message;
			this.dialog.handler.sendMessage(dialogMessage);
			return false;
		} finally {
			// Runs on every return path, including cancellation and errors, so CancelListener
			// never waits longer than needed.
			this.dialog.closed = true;
		}
		return true;
	}

	public void run()
	{
		performRequest(this.dialog.parameter);
	}
}
