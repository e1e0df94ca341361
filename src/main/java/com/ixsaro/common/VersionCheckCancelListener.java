/*
 * Cancels the version-check task and interrupts its thread when the user dismisses its progress
 * dialog.
 */
package com.ixsaro.common;

import android.content.DialogInterface;

class VersionCheckCancelListener implements DialogInterface.OnCancelListener {
	final VersionCheckTask cancelTask;

	VersionCheckCancelListener(VersionCheckTask task) {
		cancelTask = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelTask.cancel(true);
	}
}
