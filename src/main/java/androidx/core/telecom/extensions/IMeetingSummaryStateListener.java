/*
 * Carries meeting-summary state to a listener over Binder: the current speaker's name, the
 * participant count, and a finishSync call with no arguments. Stub.asInterface returns either the
 * local Stub subclass or a Proxy around a remote binder. The Proxy writes the descriptor token and
 * the argument into a Parcel and sends a one-way transaction. Stub.onTransact checks the token,
 * reads the argument and calls the matching abstract method that a subclass supplies.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMeetingSummaryStateListener extends IInterface {
    String DESCRIPTOR = "androidx.core.telecom.extensions.IMeetingSummaryStateListener";

    void updateCurrentSpeaker(String speakerName) throws RemoteException;
    void updateParticipantCount(int participantCount) throws RemoteException;
    void finishSync() throws RemoteException;

    /**
     * No-op implementation; with a null asBinder it cannot be sent across processes.
     */
    class Default implements IMeetingSummaryStateListener {
        @Override public void updateCurrentSpeaker(String speakerName) throws RemoteException {}
          @Override public void updateParticipantCount(int participantCount) throws RemoteException {}
          @Override public void finishSync() throws RemoteException {}
          @Override
          public android.os.IBinder asBinder() {
            return null;
          }
    }

    abstract class Stub extends Binder implements IMeetingSummaryStateListener {
        /**
         * Proxy and onTransact must use the same code per method; for example,
         * updateParticipantCount is sent and dispatched as 2.
         */
        static final int TRANSACTION_finishSync = 3;
        static final int TRANSACTION_updateCurrentSpeaker = 1;
        static final int TRANSACTION_updateParticipantCount = 2;

        public Stub() {
            // Lets asInterface find this object through queryLocalInterface when caller and
            // listener share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMeetingSummaryStateListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process has no local interface, so it gets a Proxy; a local
            // match skips marshalling entirely.
            if (localInterface == null || !(localInterface instanceof IMeetingSummaryStateListener)) {
                return new Proxy(binder);
            }
            return (IMeetingSummaryStateListener) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // The token check applies only to user transaction codes; other codes fall through
                // to Binder's default handling.
                data.enforceInterface(DESCRIPTOR);
              }
              switch (code) {
                case TRANSACTION_updateCurrentSpeaker: {
                  // A null name written by the Proxy comes back as null, so implementations may
                  // receive null as well as empty names.
                  String speakerName = data.readString();
                  updateCurrentSpeaker(speakerName);
                  return true;
                }
                case TRANSACTION_updateParticipantCount: {
                  // The count is passed through as sent, with no range check, so zero or negative
                  // values reach the method unchanged.
                  int participantCount = data.readInt();
                  updateParticipantCount(participantCount);
                  return true;
                }
                case TRANSACTION_finishSync: {
                  // finishSync carries no arguments; only the interface token precedes it in the
                  // Parcel.
                  finishSync();
                  return true;
                }
              }
              return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IMeetingSummaryStateListener {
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
            public void updateCurrentSpeaker(String speakerName) throws RemoteException {
                Parcel data = Parcel.obtain();
                  try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(speakerName);
                    // One-way with no reply Parcel, so the sender does not block on the listener.
                    mRemote.transact(TRANSACTION_updateCurrentSpeaker, data, null, IBinder.FLAG_ONEWAY);
                  } finally {
                    data.recycle();
                  }
            }

            @Override
            public void updateParticipantCount(int participantCount) throws RemoteException {
                Parcel data = Parcel.obtain();
                  try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(participantCount);
                    mRemote.transact(TRANSACTION_updateParticipantCount, data, null, IBinder.FLAG_ONEWAY);
                  } finally {
                    data.recycle();
                  }
            }

            @Override
            public void finishSync() throws RemoteException {
                Parcel data = Parcel.obtain();
                  try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent for finishSync.
                    mRemote.transact(TRANSACTION_finishSync, data, null, IBinder.FLAG_ONEWAY);
                  } finally {
                    // Recycling in finally frees the Parcel even if transact throws.
                    data.recycle();
                  }
            }
        }
    }

}
