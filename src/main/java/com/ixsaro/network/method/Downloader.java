/*
 * Downloads one HTTP URI to a local file in the background, optionally showing progress in a
 * custom notification and opening the package installer afterwards. Call enqueue with a Request,
 * optionally call setNoti, setInstall and setReceiver, then call start. onPreExecute posts
 * notification 42, and doInBackground streams the body to the destination path while publishing
 * progress at each new multiple of 5 percent. DownloadProgressHandler redraws the notification
 * from lastPercent. onPostExecute removes the notification and sends the receiver 0 with
 * "success", or -1 with "fail" when the result is null.
 */
package com.ixsaro.network.method;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixsaro.service.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class Downloader extends AsyncTask<String, Integer, Long>{
	static public final String BUNDLE_MESSAGE_STRING = "message";
	Context context = null;
	
	int downloadedBytes = 0;	
	/**
	 * Overwritten with the response's content length before any bytes are counted.
	 */
	int totalBytes = 100;
	
	Notification notification = null;
	NotificationManager notificationManager = null;
	RemoteViews remoteViews = null;
	
	/**
	 * Last percentage published. DownloadProgressHandler reads it, so the notification shows this
	 * percent rather than the byte count passed to publishProgress.
	 */
	int lastPercent = 0;
	
	Handler handler = null;
	
	Request request = null;
	Notify notifyConfig = null;	
	
	ResultReceiver receiver = null;
	
	private boolean install = false;
	
	public Downloader(Context context){
		super();
		this.context  = context;
		this.handler = new DownloadProgressHandler(this);
	}
		
	private void postMessageLater(Message message) {
		// Posts a copy of the message with zero delay, so the redraw runs on the handler's thread
		// after the current callback returns. The message needs no data because the handler reads
		// this object's fields.
		this.handler.sendMessageDelayed(Message.obtain(message), 0);
	}
	
	@Override
	protected Long doInBackground(String... params) {
		int      read;
		long     length = 0;
		
		// A fresh client is made for each run and closed in the finally block below.
		AndroidHttpClient androidHttpClient = AndroidHttpClient.newInstance("Android");
		
		// enqueue must be called first, because the URI comes from this.request. The local HttpGet
		// named request shadows that field.
		HttpGet request = new HttpGet(this.request.getUri().toString());
		try {
			HttpResponse response = androidHttpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			
			// Any status other than 200 returns null, which onPostExecute reports as "fail". This
			// includes a 302, because the client does not follow redirects.
			if (statusCode != HttpStatus.SC_OK) {
				Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + this.request.getUri().toString());
				return null;
			}
			
			totalBytes = (int) response.getEntity().getContentLength(); // -1 without Content-Length: no percentages
		
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = null;
				OutputStream output = null;
				
				try {
					instream = entity.getContent();

					byte[] buffer = new byte[2048];
					
					output = new FileOutputStream(new File(this.request.getDestinationUri().getPath()));
				
					do { 
						read = instream.read(buffer,0, buffer.length); // read up to 2048
						if (read > 0) {
							output.write(buffer, 0, read);
							downloadedBytes += read;
							
							// Example: with totalBytes 100000, after 5120 bytes percent is 5,
							// which is published. A read that jumps from 4 to 6 percent publishes
							// nothing. When totalBytes is -1 the percent is negative and never
							// exceeds lastPercent, so no progress is shown.
							int percent = (int) ((double)downloadedBytes/(double)totalBytes * 100);
							if (percent % 5 == 0 && percent > lastPercent) {
								publishProgress(downloadedBytes);
								lastPercent =  percent;
							};
						} else {
							Log.d("read", String.format("%d", read));
						}
					} while (read > 0);
				} finally {
					if (instream != null) {
						instream.close();
					}
					if (output != null) {
						output.close();
					}
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Aborting the GET drops its connection. The null result makes onPostExecute report
			// "fail".
			request.abort();
			Log.d("ImageDownloader", "Error while retrieving bitmap from " + this.request.getUri().toString() , e);
			return null;
		} finally {
			if (androidHttpClient != null) {
				// Close the Android Http client
				androidHttpClient.close();
			}
		}
		
		 // length stays 0. onPostExecute treats any non-null result as success, including a
		 // response with no entity.
		 return length;
	}

	/**
	 * Only stores the request. Nothing runs until start, and the return value is always 0.
	 */
	public long enqueue(Request request) {
		this.request = request;
		return 0;
	}
	
	public boolean isInstall() {
		return install;
	}
	
	@Override
	protected void onCancelled() {
		if (notifyConfig != null) {
			notificationManager.cancel(42);
		}
		
		if (receiver != null) {
			Bundle  bundle = new Bundle();
			bundle.putString(Downloader.BUNDLE_MESSAGE_STRING, "fail");
			// Cancellation is reported the same way as a failed download: code -1 with "fail".
			receiver.send(-1, bundle);
		}
		
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Long result) {
		Toast.makeText(this.context,  "end download", Toast.LENGTH_SHORT).show();
		
		try {
			if (notifyConfig != null) {
				notificationManager.cancel(42);
			}
			
			// The installer is opened only after a successful run, using the destination file with
			// the APK MIME type.
			if (install && result != null) {
				Toast.makeText(this.context,  "install apk", Toast.LENGTH_SHORT).show();
				
				// launch the package installer
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(this.request.getDestinationUri().getPath())), "application/vnd.android.package-archive");
				context.startActivity(intent);
				
				Log.i("APKInstall", "APK installed");
			}
		
			if (receiver != null) {	
				Bundle  bundle = new Bundle();
				bundle.putString(Downloader.BUNDLE_MESSAGE_STRING, result == null ? "fail" : "success");
				receiver.send(result == null ? -1 : 0, bundle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPreExecute() {
		Toast.makeText(this.context,  "start download", Toast.LENGTH_SHORT).show();
		
		if (notifyConfig != null) {
			Intent intent = new Intent(context, Downloader.class);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			
			notification = new Notification(android.R.drawable.ic_dialog_info, request.getTitle(), System.currentTimeMillis());
			// An ongoing notification stays until cancel(42) is called on cancellation or
			// completion.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
					  
			notification.contentIntent = pIntent;
			remoteViews = new RemoteViews(this.context.getPackageName(), notifyConfig.layoutId);
			notification.contentView = remoteViews;
			notification.contentView.setImageViewResource(notifyConfig.iconViewId, android.R.drawable.ic_dialog_info);
			
			notification.contentView.setTextViewText(notifyConfig.textViewId, this.request.getDescription());
			
			// downloadedBytes is still 0 here, so the bar starts empty.
			notification.contentView.setProgressBar(notifyConfig.progressBarId, 100, downloadedBytes, false);
			
			// The manager is fetched only when a Notify config was set. That is why onCancelled
			// and onPostExecute check notifyConfig before using it.
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(42, notification);
		}
		
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// The published byte count is ignored. The handler reads lastPercent instead.
		postMessageLater(new Message());
	}
	
	public void setInstall(boolean install) {
		this.install = install;
	}
	
	public void setNoti(Notify notifyConfig) {
		this.notifyConfig = notifyConfig;
	}
	
	public void setReceiver(ResultReceiver receiver) {
		this.receiver = receiver;
	}
	
	public void start() {
		// AsyncTask runs only once, so each download needs a new Downloader.
		super.execute();
	}


}
