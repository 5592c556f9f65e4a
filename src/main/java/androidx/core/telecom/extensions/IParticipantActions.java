/*
 * Sends participant actions to a remote side over Binder: raising or lowering a hand, and removing
 * a participant by ID. Each action carries an IActionsResultCallback. The calls are one-way and
 * return void, so that callback is the route by which any outcome comes back. Proxy writes the
 * token, the argument and then the callback binder, and Stub.onTransact reads them in that order
 * before calling the subclass.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IParticipantActions extends IInterface {
    String DESCRIPTOR = "androidx.core.telecom.extensions.IParticipantActions";

    void setHandRaised(boolean handRaisedState, IActionsResultCallback cb) throws RemoteException;
    void kickParticipant(String participantId, IActionsResultCallback cb) throws RemoteException;

    /**
     * No-op implementation; its null asBinder means it is never a real binder endpoint.
     */
    class Default implements IParticipantActions {

        @Override public void setHandRaised(boolean handRaisedState, IActionsResultCallback cb) throws RemoteException {}
          @Override public void kickParticipant(String participantId, IActionsResultCallback cb) throws RemoteException {}
          @Override
          public android.os.IBinder asBinder() {
            return null;
          }
    }

    abstract class Stub extends Binder implements IParticipantActions {
        /**
         * Codes must match between Proxy and onTransact; setHandRaised is 1 and kickParticipant is
         * 2 on both sides.
         */
        static final int TRANSACTION_kickParticipant = 2;
        static final int TRANSACTION_setHandRaised = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IParticipantActions asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // Same-process binders resolve to the Stub subclass itself; others get a Proxy that
            // marshals each call.
            if (localInterface == null || !(localInterface instanceof IParticipantActions)) {
                return new Proxy(binder);
            }
            return (IParticipantActions) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Rejects user-range transactions whose token differs from DESCRIPTOR; system
                // codes bypass this and reach super.onTransact.
                data.enforceInterface(DESCRIPTOR);
              }
              switch (code) {
                case TRANSACTION_setHandRaised: {
                  // Any nonzero int means raised, matching the Proxy's 1/0 encoding.
                  boolean handRaisedState = data.readInt() != 0;
                  // The read order must follow the Proxy's write order, boolean first and then the
                  // callback; a null binder yields a null cb.
                  IActionsResultCallback cb = IActionsResultCallback.Stub.asInterface(data.readStrongBinder());
                  setHandRaised(handRaisedState, cb);
                  return true;
                }
                case TRANSACTION_kickParticipant: {
                  // A null ID written by the Proxy arrives here as null.
                  String participantId = data.readString();
                  IActionsResultCallback cb = IActionsResultCallback.Stub.asInterface(data.readStrongBinder());
                  kickParticipant(participantId, cb);
                  return true;
                }
              }
              return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IParticipantActions {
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
            public void setHandRaised(boolean handRaisedState, IActionsResultCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                  try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(handRaisedState ? 1 : 0);
                    // The callback's binder goes after the flag; swapping the two writes would
                    // misalign the reads in onTransact.
                    data.writeStrongInterface(cb);
                    // One-way with no reply Parcel, so the caller continues at once and any result
                    // must arrive through cb.
                    mRemote.transact(TRANSACTION_setHandRaised, data, null, IBinder.FLAG_ONEWAY);
                  } finally {
                    data.recycle();
                  }
            }

            @Override
            public void kickParticipant(String participantId, IActionsResultCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                  try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(participantId);
                    data.writeStrongInterface(cb);
                    mRemote.transact(TRANSACTION_kickParticipant, data, null, IBinder.FLAG_ONEWAY);
                  } finally {
                    // Recycling in finally frees the Parcel even if transact throws.
                    data.recycle();
                  }
            }
        }
    }
}
