/*
 * Turns clicks into onSingleClick calls, dropping any click that arrives less than a second after
 * the last accepted one.
 */
package net.milavio.android.medipharm;

import android.os.SystemClock;
import android.view.View;

/** A click listener that ignores a repeated click arriving too soon after the last one. */
public abstract class OnSingleClickListener implements View.OnClickListener {
	private static final long MIN_CLICK_INTERVAL = 1000;
	private long mLastClickTime = 0;

	public abstract void onSingleClick(View v);

	@Override
	public final void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		// Zero means no click has been accepted yet. Dropped clicks don't move mLastClickTime, so
		// clicks at 5000, 5600 and 6100 ms run, skip and run.
		if (mLastClickTime != 0 && now - mLastClickTime < MIN_CLICK_INTERVAL) return;
		mLastClickTime = now;
		onSingleClick(v);
	}
}
