/*
 * Binder plumbing for a one-way callback that passes an int state. A receiving side extends Stub
 * and implements onStateChanged; Stub.onTransact unpacks incoming transactions and calls it.
 * asInterface hands back the local object when caller and listener share a process, and otherwise
 * wraps the binder in Proxy, which packs the call into a Parcel and sends it with FLAG_ONEWAY.
 */
package app.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This is the listener for {@link RadioChannelPlayerService}.
 */
public interface IChannelPlayerServiceEventListener extends IInterface {

    abstract class Stub extends Binder implements IChannelPlayerServiceEventListener {

        /**
         * Both sides must use this exact string; Proxy writes it as the interface token and
         * onTransact checks it with enforceInterface.
         */
        private static final String DESCRIPTOR = "app.services.IChannelPlayerServiceEventListener";

        static final int TRANSACTION_onStateChanged = 1;

        @SuppressWarnings("unused")
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface find it in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IChannelPlayerServiceEventListener interface,
         * generating a proxy if needed.
         */
        public static IChannelPlayerServiceEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IChannelPlayerServiceEventListener) {
                return (IChannelPlayerServiceEventListener) iin;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Reads the int in the same order Proxy wrote it after the token; nothing is
                // written back, since the caller sends one-way with no reply.
                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onStateChanged(_arg0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IChannelPlayerServiceEventListener {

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
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(newState);
                    // FLAG_ONEWAY makes transact return without waiting for the listener, so the
                    // sender is not blocked and no reply parcel is needed.
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel goes back even if transact throws.
                    _data.recycle();
                }
            }

        }
    }

    void onStateChanged(int newState) throws RemoteException;

}
