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
		Parcel _data = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.android.internal.os.IResultReceiver");
			_data.writeInt(resultCode);
			if (resultData != null) {
				_data.writeInt(1);
				resultData.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			remote.transact(1, _data, null, 1);
		} finally {
			_data.recycle();
		}
	}
}
