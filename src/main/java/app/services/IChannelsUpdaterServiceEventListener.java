/*
 * Binder IPC glue that lets the channels updater report integer state changes to a listener that
 * may live in another process. Listener objects extend Stub, whose onTransact decodes calls into
 * onStateChanged; senders get a listener through asInterface, which returns the local object when
 * one is registered under DESCRIPTOR and otherwise a Proxy that marshals each call. Calls are
 * one-way, so the sender never waits for the listener to finish.
 */
package app.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This is the listener for the channels updater.
 *
 * @see RadioChannelsUpdaterService
 */
public interface IChannelsUpdaterServiceEventListener extends IInterface {

    abstract class Stub extends Binder implements IChannelsUpdaterServiceEventListener {

        private static final String DESCRIPTOR = "app.services.IChannelsUpdaterServiceEventListener";

        static final int TRANSACTION_onStateChanged = 1;

        @SuppressWarnings("unused")
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IChannelsUpdaterServiceEventListener interface,
         * generating a proxy if needed.
         */
        public static IChannelsUpdaterServiceEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls go straight to
            // the object with no marshalling.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IChannelsUpdaterServiceEventListener) {
                return (IChannelsUpdaterServiceEventListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query used to check which interface a binder
                // implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStateChanged: {
                    // Rejects a parcel whose interface token is not DESCRIPTOR by throwing a
                    // SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    onStateChanged(_arg0);
                    return true;
                }
            }
            // Any other code is left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IChannelsUpdaterServiceEventListener {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @SuppressWarnings("unused")
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onStateChanged(int newState) throws RemoteException {
                // Taken from the Parcel pool and returned in finally; with FLAG_ONEWAY and a null
                // reply, transact returns before the listener runs.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(newState);
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
    }

    void onStateChanged(int newState) throws RemoteException;

}
