/*
 * Carries one result code and Bundle to a handler's thread and, when run, passes them to the
 * receiver's onReceiveResult.
 */
package com.ixsaro.service;

import android.os.Bundle;

class ResultRunnable implements Runnable {
	final ResultReceiver receiver;
	final int resultCode;
	final Bundle resultData;

	ResultRunnable(ResultReceiver receiver, int resultCode,
			Bundle resultData) {
		this.receiver = receiver;
		this.resultCode = resultCode;
		this.resultData = resultData;
	}

	@Override
	public void run() {
		receiver.onReceiveResult(resultCode, resultData);
	}
}
