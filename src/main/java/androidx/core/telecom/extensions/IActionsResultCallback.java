/*
 * Defines a Binder callback that reports whether a requested action succeeded or failed, and it
 * works in the same process or across processes. Stub receives incoming transactions and sends
 * them to the onSuccess or onFailure method that a subclass implements. Proxy wraps a remote
 * IBinder and turns each call into a one-way transaction, so its codes and argument order must
 * match what Stub reads. asInterface decides whether to return the local object or a Proxy.
 * Default does nothing and can fill a slot where a callback object is required.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IActionsResultCallback extends IInterface {
    /**
     * Proxy writes this interface token before the arguments, and Stub checks it, so both sides
     * must use exactly the same value.
     */
    public static final String DESCRIPTOR = "androidx.core.telecom.extensions.IActionsResultCallback";

    void onFailure(int errorCode, String msg) throws RemoteException;

    void onSuccess() throws RemoteException;

    public static abstract class Stub extends Binder implements IActionsResultCallback {
        /**
         * Both transaction codes are part of the wire contract between Proxy and Stub. Changing
         * either number on one side only makes calls land on the wrong method or fall through to
         * Binder.
         */
        static final int TRANSACTION_onFailure = 2;
        static final int TRANSACTION_onSuccess = 1;

        public Stub() {
            attachInterface(this, IActionsResultCallback.DESCRIPTOR);
        }

        public static IActionsResultCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the binder belongs to this process, queryLocalInterface returns the
            // implementing object, so calls go to it directly without marshalling. Otherwise a
            // Proxy is built around the binder.
            IInterface iin = obj.queryLocalInterface(IActionsResultCallback.DESCRIPTOR);
            if (iin == null || !(iin instanceof IActionsResultCallback)) {
                return new Proxy(obj);
            }
            return (IActionsResultCallback) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user range, 1 through IBinder.LAST_CALL_TRANSACTION, carry the
            // interface token. System transactions skip this check and are handled by Binder.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(IActionsResultCallback.DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_onSuccess:
                    onSuccess();
                    return true;
                case TRANSACTION_onFailure:
                    // The arguments are read in the order Proxy writes them: first the int error
                    // code, then the message string.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    onFailure(_arg0, _arg1);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements IActionsResultCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public final String getInterfaceDescriptor() {
                return IActionsResultCallback.DESCRIPTOR;
            }

            @Override // androidx.core.telecom.extensions.IActionsResultCallback
            public void onSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IActionsResultCallback.DESCRIPTOR);
                    // With IBinder.FLAG_ONEWAY the call returns without waiting for the
                    // receiver, so no reply parcel is passed and the caller never sees exceptions
                    // thrown by the implementation.
                    this.mRemote.transact(TRANSACTION_onSuccess, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.IActionsResultCallback
            public void onFailure(int errorCode, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IActionsResultCallback.DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(msg);
                    this.mRemote.transact(TRANSACTION_onFailure, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    public static class Default implements IActionsResultCallback {
        @Override // androidx.core.telecom.extensions.IActionsResultCallback
        public void onSuccess() throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.IActionsResultCallback
        public void onFailure(int errorCode, String errMsg) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
