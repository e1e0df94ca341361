package com.ixsaro.network;

import android.content.DialogInterface;
import android.os.Message;

/**
 * Cancel button handler. It stops the request thread and then closes the dialog through the
 * handler.
 */
class CancelListener implements DialogInterface.OnClickListener
{
	final AhoHttpDialog dialog;

	CancelListener(final AhoHttpDialog dialog)
	{
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// RequestThread checks cancelled before each send and stops posting once it is true.
		this.dialog.cancelled = true;
		int attempt = 0;
		int MaxAttempts = 20;
		// wait for the request thread to finish, at most 20 x 50ms
		while ((this.dialog.closed == false) && (attempt < MaxAttempts))
		{
			attempt++;
			try
			{
				// An interrupt is ignored and the wait continues.
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}
		// If closed is still false after the wait, the Canceled message is sent anyway.
		DialogMessage message = new DialogMessage(this.dialog);
		message.setDone(true);
		message.setVisible(false);
		message.setMessage("Canceled");
		Message dialogMessage = this.dialog.handler.obtainMessage();
		dialogMessage.obj = message;
		this.dialog.handler.sendMessage(dialogMessage);
	}
}
