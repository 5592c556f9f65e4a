/*
 * Carries local-silence state to a listener over Binder: whether the call is locally silenced,
 * whether the user may change that state, and a finishSync call that hands over an
 * ILocalSilenceActions callback. Callers get an instance from Stub.asInterface. In the same
 * process that is the Stub subclass itself. Otherwise it is a Proxy that writes each argument into
 * a Parcel and sends a one-way transaction, which Stub.onTransact on the receiving side reads back
 * in the same order before calling the matching abstract method.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocalSilenceStateListener extends IInterface {
    /**
     * Interface token that each Proxy call writes first and onTransact checks; both ends must use
     * the same string or enforceInterface rejects the call.
     */
    String DESCRIPTOR = "androidx.core.telecom.extensions.ILocalSilenceStateListener";

    void updateIsLocallySilenced(boolean isLocallySilenced) throws RemoteException;

    void finishSync(ILocalSilenceActions cb) throws RemoteException;

    void updateCanUserUpdateSilence(boolean canUserUpdateSilenceState) throws RemoteException;

    /**
     * No-op implementation whose asBinder returns null, so it has no binder to hand to another
     * process.
     */
    class Default implements ILocalSilenceStateListener {
        @Override public void updateIsLocallySilenced(boolean isLocallySilenced) throws RemoteException {}
          @Override public void finishSync(ILocalSilenceActions cb) throws RemoteException {}
          @Override public void updateCanUserUpdateSilence(boolean canUserUpdateSilenceState) throws RemoteException {}
          @Override
          public android.os.IBinder asBinder() {
            return null;
          }
    }

    abstract class Stub extends Binder implements ILocalSilenceStateListener {
        /**
         * Each code names one method on the wire, so Proxy.transact and onTransact must agree; for
         * example, finishSync is sent as 2 and dispatched on 2.
         */
        static final int TRANSACTION_finishSync = 2;
        static final int TRANSACTION_updateCanUserUpdateSilence = 3;
        static final int TRANSACTION_updateIsLocallySilenced = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when the binder lives in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ILocalSilenceStateListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local object found under the descriptor is returned directly and calls become
            // plain Java calls; any other binder is wrapped in a Proxy that marshals each call.
            if (localInterface == null || !(localInterface instanceof ILocalSilenceStateListener)) {
                return new Proxy(binder);
            }
            return (ILocalSilenceStateListener) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user range carry an interface token; system codes skip the check,
            // match no case below and go to super.onTransact.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
              }
              switch (code) {
                case TRANSACTION_updateIsLocallySilenced: {
                  // Any nonzero int reads as true, matching the Proxy's 1/0 encoding.
                  updateIsLocallySilenced(data.readInt() != 0);
                  return true;
                }
                case TRANSACTION_finishSync: {
                  // A null binder gives a null cb, because asInterface returns null for it.
                  ILocalSilenceActions cb = ILocalSilenceActions.Stub.asInterface(data.readStrongBinder());
                  finishSync(cb);
                  return true;
                }
                case TRANSACTION_updateCanUserUpdateSilence: {
                  updateCanUserUpdateSilence(data.readInt() != 0);
                  return true;
                }
              }
              return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements ILocalSilenceStateListener {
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
            public void updateIsLocallySilenced(boolean isLocallySilenced) throws RemoteException {
                Parcel data = Parcel.obtain();
                  try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isLocallySilenced ? 1 : 0);
                    // FLAG_ONEWAY with a null reply: the call returns without waiting for the
                    // receiver to run the method.
                    mRemote.transact(TRANSACTION_updateIsLocallySilenced, data, null, IBinder.FLAG_ONEWAY);
                  } finally {
                    // Recycling in finally returns the Parcel to its pool even when transact
                    // throws.
                    data.recycle();
                  }
            }

            @Override
            public void finishSync(ILocalSilenceActions cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                  try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(cb);
                    mRemote.transact(TRANSACTION_finishSync, data, null, IBinder.FLAG_ONEWAY);
                  } finally {
                    data.recycle();
                  }
            }

            @Override
            public void updateCanUserUpdateSilence(boolean canUserUpdateSilenceState) throws RemoteException {
                Parcel data = Parcel.obtain();
                  try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(canUserUpdateSilenceState ? 1 : 0);
                    mRemote.transact(TRANSACTION_updateCanUserUpdateSilence, data, null, IBinder.FLAG_ONEWAY);
                  } finally {
                    data.recycle();
                  }
            }
        }
    }
}
