/*
 * A Parcelable that keeps one of two roles, fixed at construction. A local receiver handles send
 * itself, directly or through its Handler. Its writeToParcel lazily creates one ResultReceiverStub
 * bound to it and writes that binder. A copy rebuilt by CREATOR from the Parcel wraps the binder
 * as IResultReceiver and forwards each send across it. The receiver field is therefore shared
 * between parceling and sending.
 */
package com.ixsaro.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Receives result codes and data from another component, in this process or through a Parcel in
 * another one. The receiver created in code is local: send delivers to onReceiveResult, posted to
 * handler when there is one. A receiver read from a Parcel forwards send through the binder to the
 * original receiver.
 */
public class ResultReceiver implements Parcelable {
	/**
	 * True for a receiver created with the constructor; false for one read from a Parcel.
	 */
	final boolean local;
	/**
	 * Handler that results are posted to. Null delivers on the calling thread (or, for a
	 * remote send, the binder thread).
	 */
	final Handler handler;

	/**
	 * For a local receiver, the binder stub created on first writeToParcel. For a receiver read
	 * from a Parcel, the interface to the original receiver.
	 */
	IResultReceiver receiver;

	public ResultReceiver(Handler handler) {
		this.local = true;
		this.handler = handler;
	}

	ResultReceiver(Parcel in) {
		this.local = false;
		this.handler = null;
		// readStrongBinder reads the binder that writeToParcel wrote, so reads and writes on the
		// Parcel must stay in the same order.
		this.receiver = IResultReceiver.Stub.asInterface(in.readStrongBinder());
	}

	/**
	 * Delivers a result. A remote call failure is dropped, since the other side may be gone.
	 */
	public void send(int resultCode, Bundle resultData) {
		if (local) {
			if (handler != null) {
				// With a handler, onReceiveResult runs later on the handler's thread, inside a
				// ResultRunnable holding this receiver and the arguments. Without one, it runs
				// before send returns.
				handler.post(new ResultRunnable(this, resultCode, resultData));
			} else {
				onReceiveResult(resultCode, resultData);
			}
			return;
		}

		// A local receiver's own stub is never used for sending, because the local branch returns
		// before this point.
		if (receiver != null) {
			try {
				receiver.send(resultCode, resultData);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Called for each result. Does nothing unless overridden.
	 */
	protected void onReceiveResult(int resultCode, Bundle resultData) {
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		synchronized (this) {
			if (receiver == null) {
				// The stub is created once, under this object's lock. Later or concurrent writes
				// reuse it, so every copy on the other side reaches this same object.
				receiver = new ResultReceiverStub(this);
			}
			out.writeStrongBinder(receiver.asBinder());
		}
	}

	public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
		public ResultReceiver createFromParcel(Parcel in) {
			return new ResultReceiver(in);
		}

		public ResultReceiver[] newArray(int size) {
			return new ResultReceiver[size];
		}
	};
}
