/*
 * Binder interface for delivering a result code and an optional Bundle across processes. Stub is
 * the receiving side. asInterface returns the local object when the binder lives in this process,
 * and otherwise wraps it in ResultReceiverProxy. That proxy's send writes the same parcel layout
 * that onTransact reads.
 */
package com.ixsaro.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
	public abstract static class Stub extends Binder implements IResultReceiver {
		/**
		 * Must match the token ResultReceiverProxy writes, or enforceInterface rejects the
		 * incoming call.
		 */
		private static final String DESCRIPTOR = "com.android.internal.os.IResultReceiver";
		static final int TRANSACTION_send = 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IResultReceiver asInterface(IBinder binder) {
			IResultReceiver result;
			if (binder == null) {
				result = null;
			} else {
				IInterface iInterface = binder
						.queryLocalInterface(DESCRIPTOR);
				// A binder that is local is used directly, so calls skip parceling.
				if (iInterface != null && iInterface instanceof IResultReceiver) {
					result = (IResultReceiver) iInterface;
				} else {
					result = new ResultReceiverProxy(binder);
				}
			}
			return result;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			boolean result;
			switch (code) {
			case TRANSACTION_send: {
				data.enforceInterface(DESCRIPTOR);
				int resultCode = data.readInt();
				Bundle resultData;
				// A leading int flags whether a Bundle follows: 0 means null, any other value
				// means a parcelled Bundle.
				if (0 != data.readInt()) {
					resultData = android.os.Bundle.CREATOR
							.createFromParcel(data);
				} else {
					resultData = null;
				}
				send(resultCode, resultData);
				result = true;
				break;
			}
			// Answers descriptor queries so a remote caller can check which interface this binder
			// implements.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				result = true;
				break;
			default:
				result = super.onTransact(code, data, reply, flags);
			}
			return result;
		}
	}

	void send(int resultCode, Bundle resultData) throws RemoteException;

}
