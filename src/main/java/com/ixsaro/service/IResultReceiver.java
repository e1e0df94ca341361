package com.ixsaro.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
	public abstract static class Stub extends Binder implements IResultReceiver {
		private static final String DESCRIPTOR = "com.android.internal.os.IResultReceiver";
		static final int TRANSACTION_send = 1;

		public Stub() {
			attachInterface(this, "com.android.internal.os.IResultReceiver");
		}

		public static IResultReceiver asInterface(IBinder binder) {
			IResultReceiver result;
			if (binder == null) {
				result = null;
			} else {
				IInterface iInterface = binder
						.queryLocalInterface("com.android.internal.os.IResultReceiver");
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
			case 1: {
				data.enforceInterface("com.android.internal.os.IResultReceiver");
				int _arg0 = data.readInt();
				Bundle _arg1;
				if (0 != data.readInt()) {
					_arg1 = (Bundle) android.os.Bundle.CREATOR
							.createFromParcel(data);
				} else {
					_arg1 = null;
				}
				send(_arg0, _arg1);
				result = true;
				break;
			}
			case 1598968902:
				reply.writeString("com.android.internal.os.IResultReceiver");
				result = true;
				break;
			default:
				result = super.onTransact(code, data, reply, flags);
			}
			return result;
		}
	}

	void send(int i, Bundle bundle) throws RemoteException;

}
