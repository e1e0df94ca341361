/*
 * Cancels the read-log task and interrupts its thread when the user dismisses its progress dialog.
 */
package com.ixsaro.common;

import android.content.DialogInterface;

class ReadLogCancelListener implements DialogInterface.OnCancelListener {
	final ReadLogToSendTask cancelTask;

	ReadLogCancelListener(ReadLogToSendTask task) {
		cancelTask = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelTask.cancel(true);
	}
}
