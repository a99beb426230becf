/*
 * Hand-written binder plumbing for a service's interface. In the service, a Stub subclass decodes
 * each incoming transaction in onTransact and calls the matching method. In a client, asInterface
 * returns either the Stub itself (same process) or a Proxy that packs each call into a Parcel.
 * Both sides must agree on the descriptor, the transaction codes and the parcel layout. The order
 * is: interface token, then the argument; in the reply, the exception header, then the result.
 */
package bratania.android.wls;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of a {@link WakeLockService}, returned by its {@code onBind()}.
 */
public interface IWakeLockService extends IInterface
{

    abstract class Stub extends Binder implements IWakeLockService
    {

        /**
         * The proxy writes this as the interface token, and enforceInterface checks it on arrival,
         * so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "bratania.android.wls.IWakeLockService";

        /**
         * The codes run in sequence from FIRST_CALL_TRANSACTION, and Proxy and onTransact must map
         * each method to the same number.
         */
        static final int TRANSACTION_registerEventListener = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_unregisterEventListener = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_getServiceState = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_getBundleValue = IBinder.FIRST_CALL_TRANSACTION + 3;

        static final int TRANSACTION_getIntValue = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub()
        {
            // This registers the object under DESCRIPTOR, so queryLocalInterface in the same
            // process returns it and asInterface can skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an IWakeLockService, generating a proxy if needed.
         */
        public static IWakeLockService asInterface(IBinder obj)
        {
            if (obj == null) return null;
            // A local binder yields the Stub itself, so calls are direct. A remote one yields
            // null, and its calls then go through a Proxy.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWakeLockService) return (IWakeLockService) iin;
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
                // Answers the standard interface query with the descriptor, with no header and no
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerEventListener:
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a strong binder and is turned back into a listener
                    // object by its own Stub.asInterface.
                    this.registerEventListener(IWakeLockServiceEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterEventListener:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterEventListener(IWakeLockServiceEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getServiceState:
                    data.enforceInterface(DESCRIPTOR);
                    final int state = this.getServiceState();
                    // The header is written before the result because the Proxy calls
                    // readException before reading any value.
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case TRANSACTION_getBundleValue:
                    data.enforceInterface(DESCRIPTOR);
                    final Bundle bundle = this.getBundleValue(data.readString());
                    reply.writeNoException();
                    // A leading int marks presence: 1 followed by the bundle, or 0 alone for null.
                    // getBundleValue in the Proxy reads the same marker.
                    if (bundle != null) {
                        reply.writeInt(1);
                        bundle.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else reply.writeInt(0);
                    return true;
                case TRANSACTION_getIntValue:
                    data.enforceInterface(DESCRIPTOR);
                    final int value = this.getIntValue(data.readString());
                    reply.writeNoException();
                    reply.writeInt(value);
                    return true;
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWakeLockService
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

            /**
             * Makes a call with its one argument: the listener's binder for (un)register, the id
             * for the get*Value calls, none for getServiceState. Returns the reply, which the
             * caller recycles.
             */
            private Parcel call(int code, IBinder binderArg, String stringArg) throws RemoteException
            {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The argument layout per code is: a binder for register and unregister,
                    // nothing for getServiceState, and the id string for the two value getters.
                    // This must match what onTransact reads for each code.
                    if (code == TRANSACTION_registerEventListener || code == TRANSACTION_unregisterEventListener)
                        _data.writeStrongBinder(binderArg);
                    else if (code != TRANSACTION_getServiceState) _data.writeString(stringArg);
                    mRemote.transact(code, _data, _reply, 0);
                    // This rethrows an exception that the service side wrote in place of the
                    // no-exception header.
                    _reply.readException();
                    return _reply;
                } catch (final RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException
            {
                // A void call's reply holds only the header, so it is recycled at once.
                call(TRANSACTION_registerEventListener, listener != null ? listener.asBinder() : null, null).recycle();
            }

            @Override
            public void unregisterEventListener(IWakeLockServiceEventListener listener) throws RemoteException
            {
                call(TRANSACTION_unregisterEventListener, listener != null ? listener.asBinder() : null, null).recycle();
            }

            @Override
            public int getServiceState() throws RemoteException
            {
                final Parcel _reply = call(TRANSACTION_getServiceState, null, null);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public Bundle getBundleValue(String id) throws RemoteException
            {
                final Parcel _reply = call(TRANSACTION_getBundleValue, null, id);
                try {
                    // This reads the 1/0 presence marker written by onTransact; 0 gives null
                    // without reading further.
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public int getIntValue(String id) throws RemoteException
            {
                final Parcel _reply = call(TRANSACTION_getIntValue, null, id);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }
        }// Proxy
    }// Stub

    /**
     * Registers a listener; it hears the current state at once.
     */
    void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException;

    /**
     * The listener crosses the process boundary as its binder, the same way registerEventListener
     * sends it.
     */
    void unregisterEventListener(IWakeLockServiceEventListener listener) throws RemoteException;

    /**
     * @return {@link WakeLockService#SERVICE_STATE_IDLE} or {@link WakeLockService#SERVICE_STATE_WORKING}.
     */
    int getServiceState() throws RemoteException;

    /**
     * @return the service's value with that id, or {@code null}.
     */
    Bundle getBundleValue(String id) throws RemoteException;

    /**
     * @return the service's value with that id.
     */
    int getIntValue(String id) throws RemoteException;
}
