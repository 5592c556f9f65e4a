/*
 * Defines a Binder listener that receives a call's Uri and a signal that syncing has finished.
 * Stub decodes incoming transactions and calls setCallUri or finishSync on the implementing
 * object. Proxy encodes those same calls as one-way transactions on a remote IBinder. Each
 * transaction is handled on its own, and no order between the two calls is enforced here. The
 * _Parcel helpers carry a Uri that may be null by writing a presence flag before it, and Default
 * is an implementation that does nothing.
 */
package androidx.core.telecom.extensions;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ICallDetailsListener extends IInterface {
    public static final String DESCRIPTOR = "androidx.core.telecom.extensions.ICallDetailsListener";

    void finishSync() throws RemoteException;

    void setCallUri(Uri uri) throws RemoteException;

    class _Parcel {
        /**
         * Reads the int flag that writeTypedObject wrote first. A value of 0 means the sender
         * passed null, so no object data follows and null is returned. Any other value means the
         * Creator rebuilds the object from the bytes that come next.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Writes 1 followed by the object's own parcel form, or only 0 for null. This lets a null
         * Uri make the round trip without writeToParcel ever being called on null.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    public static abstract class Stub extends Binder implements ICallDetailsListener {
        /**
         * Code 1 is setCallUri and code 2 is finishSync. Proxy sends the same codes in its transact
         * calls, and the peer process must use them too.
         */
        static final int TRANSACTION_finishSync = 2;
        static final int TRANSACTION_setCallUri = 1;

        public Stub() {
            attachInterface(this, ICallDetailsListener.DESCRIPTOR);
        }

        public static ICallDetailsListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local hit returns the object as-is. A binder from another process, or one that
            // does not implement this interface, is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(ICallDetailsListener.DESCRIPTOR);
            if (iin == null || !(iin instanceof ICallDetailsListener)) {
                return new Proxy(obj);
            }
            return (ICallDetailsListener) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user-range codes, 1 through IBinder.LAST_CALL_TRANSACTION, have their interface
            // token checked. Other codes go to Binder untouched.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(ICallDetailsListener.DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_setCallUri:
                    // A null Uri sent through Proxy arrives here as null, so setCallUri
                    // implementations must accept null.
                    Uri _arg0 = ICallDetailsListener._Parcel.readTypedObject(data, Uri.CREATOR);
                    setCallUri(_arg0);
                    return true;
                case TRANSACTION_finishSync:
                    finishSync();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements ICallDetailsListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public final String getInterfaceDescriptor() {
                return ICallDetailsListener.DESCRIPTOR;
            }

            @Override // androidx.core.telecom.extensions.ICallDetailsListener
            public void setCallUri(Uri uri) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICallDetailsListener.DESCRIPTOR);
                    ICallDetailsListener._Parcel.writeTypedObject(_data, uri, 0);
                    // FLAG_ONEWAY makes the call return without waiting for the other
                    // side and no reply parcel is used. The parcel is recycled in finally even if
                    // transact throws.
                    this.mRemote.transact(TRANSACTION_setCallUri, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.ICallDetailsListener
            public void finishSync() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICallDetailsListener.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_finishSync, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * The no-op Default ignores both calls and returns a null binder, so it cannot be sent across
     * processes.
     */
    public static class Default implements ICallDetailsListener {
        @Override // androidx.core.telecom.extensions.ICallDetailsListener
        public void setCallUri(Uri callUri) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.ICallDetailsListener
        public void finishSync() throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
