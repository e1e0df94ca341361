/*
 * Handler that redraws a Downloader's notification on the looper of the thread that built the
 * Downloader. Each message writes lastPercent into the text view and progress bar, then reposts
 * notification 42.
 */
package com.ixsaro.network.method;

import android.os.Handler;
import android.os.Message;

class DownloadProgressHandler extends Handler {
	final Downloader downloader;

	DownloadProgressHandler(final Downloader downloader) {
		this.downloader = downloader;
	} 

	@Override  
	public void handleMessage(Message message) { 
		// notification and notificationManager exist only when a Notify config was set before
		// onPreExecute.
		if (downloader.notifyConfig != null) {
			downloader.notification.contentView.setTextViewText(downloader.notifyConfig.textViewId, downloader.lastPercent + "%");
			downloader.notification.contentView.setProgressBar(downloader.notifyConfig.progressBarId, 100, downloader.lastPercent, false);

			downloader.notificationManager.notify(42, downloader.notification);
		}
	}
}
