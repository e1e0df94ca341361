package com.ixsaro.network.method;

/**
 * Resource ids of the custom notification layout Downloader shows while downloading.
 */
public class Notify {
	/** Layout used for the notification's RemoteViews. */
	public int layoutId;
	/** ImageView in that layout that shows the icon. */
	public int iconViewId;
	/** TextView in that layout that shows the description, then the percentage. */
	public int textViewId;
	/** ProgressBar in that layout, with a maximum of 100. */
	public int progressBarId;
}
