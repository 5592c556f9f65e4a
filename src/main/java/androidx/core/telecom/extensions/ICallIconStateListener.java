/*
 * Defines a Binder listener that receives updates to a call's icon Uri and a signal that syncing
 * has finished. Stub turns incoming transaction codes into calls to updateCallIconUri or
 * finishSync on a subclass. Proxy does the reverse and sends one-way transactions through a remote
 * IBinder, so the order of writes on one side must match the order of reads on the other. The
 * _Parcel helpers put a presence flag in front of the Uri so that null can be sent. Default gives
 * an inert implementation.
 */
package androidx.core.telecom.extensions;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ICallIconStateListener extends IInterface {
    public static final String DESCRIPTOR = "androidx.core.telecom.extensions.ICallIconStateListener";

    void finishSync() throws RemoteException;

    void updateCallIconUri(Uri uri) throws RemoteException;

    class _Parcel {
        /**
         * Returns null when the leading flag is 0. Otherwise it asks the Creator to read the
         * object that follows. Example: Proxy writes 1 and then the Uri, and this method reads 1
         * and returns a rebuilt Uri.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * For a null value only the int 0 is written. For a non-null value, 1 is written and then
         * the object serializes itself with the given flags. Proxy passes 0 as those flags.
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

    public static abstract class Stub extends Binder implements ICallIconStateListener {
        /**
         * Proxy sends these same codes: 1 for updateCallIconUri and 2 for finishSync. The peer
         * process must use them too.
         */
        static final int TRANSACTION_finishSync = 2;
        static final int TRANSACTION_updateCallIconUri = 1;

        public Stub() {
            attachInterface(this, ICallIconStateListener.DESCRIPTOR);
        }

        public static ICallIconStateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // An object in the same process that implements this interface is returned directly,
            // so calls skip parceling. Any other binder gets a Proxy.
            IInterface iin = obj.queryLocalInterface(ICallIconStateListener.DESCRIPTOR);
            if (iin == null || !(iin instanceof ICallIconStateListener)) {
                return new Proxy(obj);
            }
            return (ICallIconStateListener) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes from 1 through IBinder.LAST_CALL_TRANSACTION are checked for the
            // interface token. Other codes go to the Binder superclass.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(ICallIconStateListener.DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_updateCallIconUri:
                    // The Uri is decoded with the helper that reads the presence flag, so an
                    // update that Proxy sent as null reaches updateCallIconUri as null.
                    Uri _arg0 = ICallIconStateListener._Parcel.readTypedObject(data, Uri.CREATOR);
                    updateCallIconUri(_arg0);
                    return true;
                case TRANSACTION_finishSync:
                    finishSync();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements ICallIconStateListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public final String getInterfaceDescriptor() {
                return ICallIconStateListener.DESCRIPTOR;
            }

            @Override // androidx.core.telecom.extensions.ICallIconStateListener
            public void updateCallIconUri(Uri uri) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICallIconStateListener.DESCRIPTOR);
                    ICallIconStateListener._Parcel.writeTypedObject(_data, uri, 0);
                    // Sent with FLAG_ONEWAY: the method returns as soon as the transaction is
                    // queued, so it gives no sign of whether the receiver handled the update.
                    this.mRemote.transact(TRANSACTION_updateCallIconUri, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.ICallIconStateListener
            public void finishSync() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICallIconStateListener.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_finishSync, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Default ignores every call, and its asBinder returns null, so it only serves as an
     * in-process placeholder.
     */
    public static class Default implements ICallIconStateListener {
        @Override // androidx.core.telecom.extensions.ICallIconStateListener
        public void updateCallIconUri(Uri callIconUri) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.ICallIconStateListener
        public void finishSync() throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
