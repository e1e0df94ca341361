/*
 * Runs on the handler's thread and applies DialogMessage updates, posted by RequestThread and
 * CancelListener, to an AhoHttpDialog.
 */
package com.ixsaro.network;

import android.os.Handler;
import android.os.Message;

class DialogHandler extends Handler
{
	final AhoHttpDialog dialog;

	DialogHandler( final AhoHttpDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		DialogMessage dialogMessage = (DialogMessage) msg.obj;
		if (this.dialog.progressDialog != null) {
			this.dialog.progressDialog.setMessage(dialogMessage.getMessage());
		}

		// Only messages marked done close the dialog; error messages from RequestThread are not
		// done and just change the text.
		if (dialogMessage.isDone())
		{
			this.dialog.close();
			if (this.dialog.listener != null) {
				// Success is judged by non-null data, so cancel and failure messages report false;
				// resetState runs only when a listener is set.
				this.dialog.listener.onClose(dialogMessage.getData() != null, dialogMessage.getSession(),dialogMessage.getData());
				this.dialog.resetState();
			}
		}
	}
}
