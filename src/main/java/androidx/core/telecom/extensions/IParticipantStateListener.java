/*
 * Carries participant state to a listener over Binder. It sends the full participant list as
 * ParticipantParcelable objects, the active participant's ID, and the IDs with raised hands. A
 * finishSync call hands over an IParticipantActions object the listener can call back on. Proxy
 * flattens arrays with writeTypedArray and writeStringArray, and Stub.onTransact rebuilds them
 * with createTypedArray and createStringArray before calling the subclass. Every Proxy call uses
 * FLAG_ONEWAY, so updates do not block the sender and none returns a value.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IParticipantStateListener extends IInterface {
    String DESCRIPTOR = "androidx.core.telecom.extensions.IParticipantStateListener";

    void updateParticipants(ParticipantParcelable[] participants) throws RemoteException;
    void updateActiveParticipant(String activeParticipantId) throws RemoteException;
    void updateRaisedHandsAction(String[] participantIds) throws RemoteException;
    void finishSync(IParticipantActions cb) throws RemoteException;

    /**
     * No-op implementation; its asBinder returns null, so it offers no binder for another process.
     */
    class Default implements IParticipantStateListener {
          @Override
          public void updateParticipants(ParticipantParcelable[] participants) throws RemoteException {}
          @Override
          public void updateActiveParticipant(String activeParticipantId) throws RemoteException {}
          @Override
          public void updateRaisedHandsAction(String[] participantIds) throws RemoteException {}
          @Override
          public void finishSync(IParticipantActions cb) throws RemoteException {}
          @Override
          public IBinder asBinder() {
              return null;
          }
    }

    abstract class Stub extends Binder implements IParticipantStateListener {
        /**
         * Codes 1 to 4 must agree between Proxy and onTransact; for example, finishSync is written
         * and dispatched as 4.
         */
        static final int TRANSACTION_finishSync = 4;
        static final int TRANSACTION_updateActiveParticipant = 2;
        static final int TRANSACTION_updateParticipants = 1;
        static final int TRANSACTION_updateRaisedHandsAction = 3;

        public Stub() {
            // Registers under DESCRIPTOR so that queryLocalInterface can return this object for
            // same-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        public static IParticipantStateListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local match is used directly without parceling; any remote binder is wrapped in a
            // Proxy.
            if (localInterface == null || !(localInterface instanceof IParticipantStateListener)) {
                return new Proxy(binder);
            }
            return (IParticipantStateListener) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Only user-range codes carry the token; other codes skip the check and end in
                // super.onTransact.
                data.enforceInterface(DESCRIPTOR);
              }
              switch (code) {
                case TRANSACTION_updateParticipants: {
                  // Reads the length written by writeTypedArray and rebuilds each element through
                  // ParticipantParcelable.CREATOR; an array sent as null arrives as null.
                  ParticipantParcelable[] participants = data.createTypedArray(ParticipantParcelable.CREATOR);
                  updateParticipants(participants);
                  return true;
                }
                case TRANSACTION_updateActiveParticipant: {
                  // A null ID sent by the Proxy comes back as null, which implementations must
                  // accept.
                  String activeParticipantId = data.readString();
                  updateActiveParticipant(activeParticipantId);
                  return true;
                }
                case TRANSACTION_updateRaisedHandsAction: {
                  // Rebuilds the array from the length-prefixed strings; a null array round-trips
                  // as null, and an empty one as an empty array.
                  String[] participantIds = data.createStringArray();
                  updateRaisedHandsAction(participantIds);
                  return true;
                }
                case TRANSACTION_finishSync: {
                  // A null binder yields a null cb, since asInterface returns null for it.
                  IParticipantActions cb = IParticipantActions.Stub.asInterface(data.readStrongBinder());
                  finishSync(cb);
                  return true;
                }
              }
              return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IParticipantStateListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public final String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void updateParticipants(ParticipantParcelable[] participants) throws RemoteException {
                Parcel data = Parcel.obtain();
                  try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 writes elements without PARCELABLE_WRITE_RETURN_VALUE; the receiver
                    // needs the same CREATOR layout to read them back.
                    data.writeTypedArray(participants, 0);
                    // One-way transaction with no reply, so the sender does not wait while the
                    // listener processes the list.
                    mRemote.transact(TRANSACTION_updateParticipants, data, null, IBinder.FLAG_ONEWAY);
                  } finally {
                    data.recycle();
                  }
            }

            @Override
            public void updateActiveParticipant(String activeParticipantId) throws RemoteException {
                Parcel data = Parcel.obtain();
                  try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(activeParticipantId);
                    mRemote.transact(TRANSACTION_updateActiveParticipant, data, null, IBinder.FLAG_ONEWAY);
                  } finally {
                    data.recycle();
                  }
            }

            @Override
            public void updateRaisedHandsAction(String[] participantIds) throws RemoteException {
                Parcel data = Parcel.obtain();
                  try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes a length followed by each string; onTransact must read it with
                    // createStringArray to stay in step.
                    data.writeStringArray(participantIds);
                    mRemote.transact(TRANSACTION_updateRaisedHandsAction, data, null, IBinder.FLAG_ONEWAY);
                  } finally {
                    data.recycle();
                  }
            }

            @Override
            public void finishSync(IParticipantActions cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                  try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the actions object's binder so the listener can call
                    // IParticipantActions back on the sender's side.
                    data.writeStrongInterface(cb);
                    mRemote.transact(TRANSACTION_finishSync, data, null, IBinder.FLAG_ONEWAY);
                  } finally {
                    // Recycling in finally frees the Parcel even if transact throws.
                    data.recycle();
                  }
            }
        }
    }
}
