/*
 * Defines a one-method Binder interface for asking the other side to turn local silencing on or
 * off. The result comes back through an IActionsResultCallback that the caller supplies. Proxy
 * writes the flag and the callback binder into a one-way transaction, and Stub reads them back in
 * the same order before calling setIsLocallySilenced on the implementation. Because the
 * transaction is one-way, the callback is the only channel through which success or failure can
 * reach the caller.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocalSilenceActions extends IInterface {
    public static final String DESCRIPTOR = "androidx.core.telecom.extensions.ILocalSilenceActions";

    void setIsLocallySilenced(boolean isLocallySilenced, IActionsResultCallback cb) throws RemoteException;

    public static abstract class Stub extends Binder implements ILocalSilenceActions {
        /**
         * Code 1 is the only transaction. Proxy passes the same code in transact.
         */
        static final int TRANSACTION_setIsLocallySilenced = 1;

        public Stub() {
            attachInterface(this, ILocalSilenceActions.DESCRIPTOR);
        }

        public static ILocalSilenceActions asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder in the same process that implements this interface is returned directly.
            // Otherwise calls go through a Proxy.
            IInterface iin = obj.queryLocalInterface(ILocalSilenceActions.DESCRIPTOR);
            if (iin == null || !(iin instanceof ILocalSilenceActions)) {
                return new Proxy(obj);
            }
            return (ILocalSilenceActions) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token check applies only to user-range codes, 1 through
            // IBinder.LAST_CALL_TRANSACTION.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(ILocalSilenceActions.DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_setIsLocallySilenced:
                    // The boolean travels as an int. Proxy sends 1 or 0, and any non-zero value is
                    // read as true.
                    boolean _arg0 = data.readInt() != 0;
                    // The callback binder is turned back into a typed callback. A null binder
                    // gives a null callback, which setIsLocallySilenced then receives.
                    IActionsResultCallback _arg1 = IActionsResultCallback.Stub.asInterface(data.readStrongBinder());
                    setIsLocallySilenced(_arg0, _arg1);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements ILocalSilenceActions {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public final String getInterfaceDescriptor() {
                return ILocalSilenceActions.DESCRIPTOR;
            }

            @Override // androidx.core.telecom.extensions.ILocalSilenceActions
            public void setIsLocallySilenced(boolean isLocallySilenced, IActionsResultCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ILocalSilenceActions.DESCRIPTOR);
                    _data.writeInt(isLocallySilenced ? 1 : 0);
                    _data.writeStrongInterface(cb);
                    // FLAG_ONEWAY means transact does not wait. The caller learns the outcome
                    // only when the receiver calls onSuccess or onFailure on cb.
                    this.mRemote.transact(TRANSACTION_setIsLocallySilenced, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Default ignores the request and never calls cb, so a caller waiting on that callback would
     * get no answer.
     */
    public static class Default implements ILocalSilenceActions {
        @Override // androidx.core.telecom.extensions.ILocalSilenceActions
        public void setIsLocallySilenced(boolean isLocallySilenced, IActionsResultCallback cb) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
