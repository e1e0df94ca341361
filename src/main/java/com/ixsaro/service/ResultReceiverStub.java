/*
 * Takes send calls on the binder side and hands them to a ResultReceiver, posting to its handler
 * when one is set so onReceiveResult runs on that handler's thread, otherwise calling it directly
 * on the binder thread.
 */
package com.ixsaro.service;

import android.os.Bundle;

class ResultReceiverStub extends IResultReceiver.Stub {
	final ResultReceiver receiver;

	ResultReceiverStub(ResultReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void send(int resultCode, Bundle data) {
		if (receiver.handler != null) {
			receiver.handler.post(new ResultRunnable(receiver, resultCode, data));
		} else {
			receiver.onReceiveResult(resultCode, data);
		}
	}
}
