/*
 * Declares a one-way binder callback with two calls, a state change and a message, plus the Stub
 * and Proxy pair that carries those calls between processes. A receiver subclasses Stub, and the
 * sending side wraps the receiver's IBinder with asInterface, which gives back either the local
 * object or a Proxy. Proxy writes the interface token and the arguments into a parcel and sends it
 * with FLAG_ONEWAY, so the call does not wait for a reply. Stub.onTransact checks the token, reads
 * the arguments in the same order and calls the matching method.
 */
package bratania.android.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener of a {@link WakeLockService}, registered through
 * {@link IWakeLockService#registerEventListener(IWakeLockServiceEventListener)}. One-way calls:
 * they arrive on binder threads.
 */
public interface IWakeLockServiceEventListener extends IInterface
{

    abstract class Stub extends Binder implements IWakeLockServiceEventListener
    {

        private static final String DESCRIPTOR = "bratania.android.wls.IWakeLockServiceEventListener";

        /**
         * Both sides must agree on these codes: onStateChanged is the first call code and
         * onMessage the next.
         */
        static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an IWakeLockServiceEventListener, generating a proxy if
         * needed.
         */
        public static IWakeLockServiceEventListener asInterface(IBinder obj)
        {
            if (obj == null) return null;
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the object itself is returned, so calls go straight to it
            // without any parceling.
            if (iin instanceof IWakeLockServiceEventListener) return (IWakeLockServiceEventListener) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStateChanged:
                    // This reads the token that Proxy wrote with writeInterfaceToken and rejects a
                    // parcel that carries a different descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    this.onStateChanged(data.readInt());
                    return true;
                case TRANSACTION_onMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is the presence flag written by Proxy.onMessage: non-zero
                    // means a Message follows, and zero delivers null.
                    this.onMessage(data.readInt() != 0 ? Message.CREATOR.createFromParcel(data) : null);
                    return true;
            }
            // Any code not handled above, including a code from a newer caller, falls back to
            // Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWakeLockServiceEventListener
        {

            private final IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public void onStateChanged(int newState) throws RemoteException
            {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(newState);
                    // The reply parcel is null because a one-way transact returns at once and the
                    // callee's result is never read.
                    mRemote.transact(TRANSACTION_onStateChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onMessage(Message msg) throws RemoteException
            {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes flag 1 followed by the message, or flag 0 alone; this must stay in
                    // step with the read order in onTransact.
                    if (msg != null) {
                        _data.writeInt(1);
                        msg.writeToParcel(_data, 0);
                    } else _data.writeInt(0);
                    mRemote.transact(TRANSACTION_onMessage, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }// Proxy
    }// Stub

    /**
     * @param newState the service's new state: {@link WakeLockService#SERVICE_STATE_IDLE} or
     *                 {@link WakeLockService#SERVICE_STATE_WORKING}.
     */
    void onStateChanged(int newState) throws RemoteException;

    /**
     * A message from the service (see {@link WakeLockService#sendMsg(Message)}).
     */
    void onMessage(Message msg) throws RemoteException;
}
