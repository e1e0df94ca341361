/*
 * Stand-in for the Bixolon Bluetooth receipt printer with its magnetic card reader (a device that
 * can't be had here). Written from the app's calls only. Connect always finds the printer; what is
 * printed is kept in memory where a run reads it (printed()); the reader holds no card until a
 * run's own call swipes one (swipe()). Every call answers 0 for success.
 */
package com.bixolon.android.library;

import java.util.ArrayList;
import java.util.List;

public class BxlService {
	private static final List<String> sPrinted = new ArrayList<String>();
	private static String sPendingTrack2 = null;

	private boolean connected = false;
	private boolean msrReady = false;
	private byte[] track2 = null;
	private int waitForDisconnect = 0;

	/** A run's own swipe: the next MsrGetData of a ready reader reads this track 2. */
	public static synchronized void swipe(String track2Data) {
		sPendingTrack2 = track2Data;
		BxlService.class.notifyAll();
	}

	/** Everything printed so far, one entry per PrintText/PrintImage/LineFeed call. */
	public static synchronized List<String> printed() {
		return new ArrayList<String>(sPrinted);
	}

	public static synchronized void clearPrinted() {
		sPrinted.clear();
	}

	public void setnWaitTimeforDisconnect(int millis) {
		waitForDisconnect = millis;
	}

	public int Connect() {
		connected = true;
		return 0;
	}

	public int Disconnect() {
		MsrCancel();
		connected = false;
		return 0;
	}

	public int MsrReady() {
		if (!connected) return -1;
		msrReady = true;
		return 0;
	}

	public int MsrCancel() {
		synchronized (BxlService.class) {
			msrReady = false;
			BxlService.class.notifyAll();
		}
		return 0;
	}

	/** Waits for a swiped card while the reader is ready; 0 when one was read. */
	public int MsrGetData() {
		synchronized (BxlService.class) {
			long end = System.currentTimeMillis() + 1000;
			while (msrReady && sPendingTrack2 == null && System.currentTimeMillis() < end) {
				try {
					BxlService.class.wait(50);
				} catch (InterruptedException e) {
					return -1;
				}
			}
			if (!msrReady || sPendingTrack2 == null) return -2;
			track2 = sPendingTrack2.getBytes();
			sPendingTrack2 = null;
			return 0;
		}
	}

	public byte[] MsrTrack2() {
		return track2;
	}

	/**
	 * Alignment, attribute and textSize are ignored and only the text is recorded, whereas the
	 * printer library applies them to the printed output.
	 */
	public int PrintText(String text, int alignment, int attribute, int textSize) {
		if (!connected) return -1;
		synchronized (BxlService.class) {
			sPrinted.add(text);
		}
		return 0;
	}

	public int LineFeed(int lines) {
		if (!connected) return -1;
		synchronized (BxlService.class) {
			for (int i = 0; i < lines; i++) sPrinted.add("\n");
		}
		return 0;
	}

	/**
	 * Width, alignment and level are ignored here; only the file's existence is checked before the
	 * marker is recorded.
	 */
	public int PrintImage(String fileName, int width, int alignment, int level) {
		if (!connected) return -1;
		if (!new java.io.File(fileName).isFile()) return -1;
		synchronized (BxlService.class) {
			sPrinted.add("[image " + fileName + "]");
		}
		return 0;
	}
}
