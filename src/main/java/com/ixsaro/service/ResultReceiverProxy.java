/*
 * Caller side of IResultReceiver for a binder in another process: send flattens its arguments into
 * a Parcel and posts them as a one-way transaction to the remote Stub.
 */
package com.ixsaro.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ResultReceiverProxy implements IResultReceiver {
	private IBinder remote;

	ResultReceiverProxy(IBinder binder) {
		remote = binder;
	}

	public String getInterfaceDescriptor() {
		return "com.android.internal.os.IResultReceiver";
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void send(int resultCode, Bundle resultData) throws RemoteException {
		Parcel data = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.android.internal.os.IResultReceiver");
			data.writeInt(resultCode);
			if (resultData != null) {
				data.writeInt(1);
				resultData.writeToParcel(data, 0);
			} else {
				data.writeInt(0);
			}
			// FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is needed
			// and the receiver's exceptions are not reported back.
			remote.transact(IResultReceiver.Stub.TRANSACTION_send, data, null, IBinder.FLAG_ONEWAY);
		} finally {
			// Recycled in finally so the pooled parcel is returned even if writing or transacting
			// throws.
			data.recycle();
		}
	}
}
