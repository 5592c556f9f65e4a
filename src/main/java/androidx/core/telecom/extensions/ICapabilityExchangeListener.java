/*
 * Defines a Binder listener through which extension listeners are handed over and later removed.
 * Each onCreate method carries a version number and, in most cases, an int array of action codes,
 * along with a listener binder for participants, call details, local silence, call icon or meeting
 * summary. Stub unpacks each transaction and turns the embedded binders into typed listeners with
 * the matching asInterface. Proxy packs the same arguments into one-way transactions. The
 * transaction codes do not follow the order in which the methods are declared; the switch in
 * onTransact and Proxy both go through the TRANSACTION_ constants. Default ignores every call.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICapabilityExchangeListener extends IInterface {
    public static final String DESCRIPTOR = "androidx.core.telecom.extensions.ICapabilityExchangeListener";

    /**
     * The listener is written before the package name here. The call-icon method writes its String
     * before the listener, so each method's write order must be checked against its own case in
     * onTransact.
     */
    void onCreateCallDetailsExtension(int version, int[] actions, ICallDetailsListener l, String packageName) throws RemoteException;

    void onCreateCallIconExtension(int version, int[] actions, String remoteName, ICallIconStateListener l) throws RemoteException;

    void onCreateLocalCallSilenceExtension(int version, int[] actions, ILocalSilenceStateListener l) throws RemoteException;

    /**
     * Unlike the other onCreate methods, this one takes no actions array, so its parcel holds only
     * the version and the listener binder.
     */
    void onCreateMeetingSummaryExtension(int version, IMeetingSummaryStateListener l) throws RemoteException;

    void onCreateParticipantExtension(int version, int[] actions, IParticipantStateListener l) throws RemoteException;

    void onRemoveExtensions() throws RemoteException;

    public static abstract class Stub extends Binder implements ICapabilityExchangeListener {
        /**
         * The codes are assigned in no obvious order: participants 1, call details 2, remove 3,
         * local silence 4, call icon 5, meeting summary 6. Proxy sends these same codes.
         */
        static final int TRANSACTION_onCreateCallDetailsExtension = 2;
        static final int TRANSACTION_onCreateCallIconExtension = 5;
        static final int TRANSACTION_onCreateLocalCallSilenceExtension = 4;
        static final int TRANSACTION_onCreateMeetingSummaryExtension = 6;
        static final int TRANSACTION_onCreateParticipantExtension = 1;
        static final int TRANSACTION_onRemoveExtensions = 3;

        public Stub() {
            attachInterface(this, ICapabilityExchangeListener.DESCRIPTOR);
        }

        public static ICapabilityExchangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder that lives in this process and implements this interface is returned
            // unchanged. Anything else is wrapped in a Proxy that parcels each call.
            IInterface iin = obj.queryLocalInterface(ICapabilityExchangeListener.DESCRIPTOR);
            if (iin == null || !(iin instanceof ICapabilityExchangeListener)) {
                return new Proxy(obj);
            }
            return (ICapabilityExchangeListener) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface token is checked only for codes 1 through
            // IBinder.LAST_CALL_TRANSACTION. System codes go straight to Binder.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(ICapabilityExchangeListener.DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_onCreateParticipantExtension:
                    // The fields are read in the order Proxy writes them: version, actions, then
                    // the listener binder. createIntArray returns null when the sender wrote a
                    // null array, and a null binder gives a null listener through asInterface.
                    int _arg0 = data.readInt();
                    int[] _arg1 = data.createIntArray();
                    IParticipantStateListener _arg2 = IParticipantStateListener.Stub.asInterface(data.readStrongBinder());
                    onCreateParticipantExtension(_arg0, _arg1, _arg2);
                    return true;
                case TRANSACTION_onCreateCallDetailsExtension:
                    // Call details has a fourth argument: the package name is read after the
                    // listener binder, matching the Proxy write order.
                    int _arg02 = data.readInt();
                    int[] _arg12 = data.createIntArray();
                    ICallDetailsListener _arg22 = ICallDetailsListener.Stub.asInterface(data.readStrongBinder());
                    String _arg3 = data.readString();
                    onCreateCallDetailsExtension(_arg02, _arg12, _arg22, _arg3);
                    return true;
                case TRANSACTION_onRemoveExtensions:
                    // No arguments are carried. Only the interface token is present in the parcel.
                    onRemoveExtensions();
                    return true;
                case TRANSACTION_onCreateLocalCallSilenceExtension:
                    int _arg03 = data.readInt();
                    int[] _arg13 = data.createIntArray();
                    ILocalSilenceStateListener _arg23 = ILocalSilenceStateListener.Stub.asInterface(data.readStrongBinder());
                    onCreateLocalCallSilenceExtension(_arg03, _arg13, _arg23);
                    return true;
                case TRANSACTION_onCreateCallIconExtension:
                    int _arg04 = data.readInt();
                    int[] _arg14 = data.createIntArray();
                    // The order here is different: the remote name String comes before the
                    // listener binder, matching the Proxy writes for code 5.
                    String _arg24 = data.readString();
                    ICallIconStateListener _arg32 = ICallIconStateListener.Stub.asInterface(data.readStrongBinder());
                    onCreateCallIconExtension(_arg04, _arg14, _arg24, _arg32);
                    return true;
                case TRANSACTION_onCreateMeetingSummaryExtension:
                    int _arg05 = data.readInt();
                    // Meeting summary has no actions array. Reading one here would shift the
                    // binder read and break the call.
                    IMeetingSummaryStateListener _arg15 = IMeetingSummaryStateListener.Stub.asInterface(data.readStrongBinder());
                    onCreateMeetingSummaryExtension(_arg05, _arg15);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements ICapabilityExchangeListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public final String getInterfaceDescriptor() {
                return ICapabilityExchangeListener.DESCRIPTOR;
            }

            @Override // androidx.core.telecom.extensions.ICapabilityExchangeListener
            public void onCreateParticipantExtension(int version, int[] actions, IParticipantStateListener l) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICapabilityExchangeListener.DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeIntArray(actions);
                    // writeStrongInterface sends the listener's binder so that the receiver can
                    // call back into it. A null listener is sent as a null binder and arrives as
                    // null.
                    _data.writeStrongInterface(l);
                    // FLAG_ONEWAY means the transaction gives no reply and the caller
                    // cannot learn whether the receiver accepted the extension.
                    this.mRemote.transact(TRANSACTION_onCreateParticipantExtension, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.ICapabilityExchangeListener
            public void onCreateCallDetailsExtension(int version, int[] actions, ICallDetailsListener l, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICapabilityExchangeListener.DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeIntArray(actions);
                    _data.writeStrongInterface(l);
                    _data.writeString(packageName);
                    this.mRemote.transact(TRANSACTION_onCreateCallDetailsExtension, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.ICapabilityExchangeListener
            public void onRemoveExtensions() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICapabilityExchangeListener.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_onRemoveExtensions, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.ICapabilityExchangeListener
            public void onCreateLocalCallSilenceExtension(int version, int[] actions, ILocalSilenceStateListener l) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICapabilityExchangeListener.DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeIntArray(actions);
                    _data.writeStrongInterface(l);
                    this.mRemote.transact(TRANSACTION_onCreateLocalCallSilenceExtension, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.ICapabilityExchangeListener
            public void onCreateCallIconExtension(int version, int[] actions, String remoteName, ICallIconStateListener l) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICapabilityExchangeListener.DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeIntArray(actions);
                    // The remote name is written before the listener, unlike call details, to
                    // match the reads in case 5 of onTransact.
                    _data.writeString(remoteName);
                    _data.writeStrongInterface(l);
                    this.mRemote.transact(TRANSACTION_onCreateCallIconExtension, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override // androidx.core.telecom.extensions.ICapabilityExchangeListener
            public void onCreateMeetingSummaryExtension(int version, IMeetingSummaryStateListener l) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ICapabilityExchangeListener.DESCRIPTOR);
                    _data.writeInt(version);
                    _data.writeStrongInterface(l);
                    // Code 6 carries only the version and the listener, so any change to this
                    // argument list must be made in case 6 of onTransact as well.
                    this.mRemote.transact(TRANSACTION_onCreateMeetingSummaryExtension, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Every method is empty and asBinder returns null, so this implementation does nothing and
     * cannot be sent across processes.
     */
    public static class Default implements ICapabilityExchangeListener {
        @Override // androidx.core.telecom.extensions.ICapabilityExchangeListener
        public void onCreateParticipantExtension(int version, int[] actions, IParticipantStateListener l) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.ICapabilityExchangeListener
        public void onCreateCallDetailsExtension(int version, int[] actions, ICallDetailsListener l, String packageName) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.ICapabilityExchangeListener
        public void onRemoveExtensions() throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.ICapabilityExchangeListener
        public void onCreateLocalCallSilenceExtension(int version, int[] actions, ILocalSilenceStateListener l) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.ICapabilityExchangeListener
        public void onCreateCallIconExtension(int version, int[] actions, String remoteName, ICallIconStateListener l) throws RemoteException {
        }

        @Override // androidx.core.telecom.extensions.ICapabilityExchangeListener
        public void onCreateMeetingSummaryExtension(int version, IMeetingSummaryStateListener l) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
