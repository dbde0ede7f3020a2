/*
 * Binder interface for two calls, destroy and getServicePid, split into a Stub for the service
 * side and a Proxy for callers. The Proxy writes each call into a Parcel under a fixed code, and
 * the Stub's onTransact dispatches on that code. Each Proxy method obtains both parcels itself and
 * recycles them in a finally block, and the Stub checks the descriptor token separately in each
 * case. getServicePid's reply carries the status header followed by one int.
 */
package com.lenovo.safe.powercenter.classicmode.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL for the wrapper that hosts the classic phone service in the root process.
 */
public interface IServiceWrapper extends IInterface {

    void destroy() throws RemoteException;

    int getServicePid() throws RemoteException;

    public static abstract class Stub extends Binder
            implements IServiceWrapper {

        private static final String DESCRIPTOR = "com.lenovo.safe.powercenter.classicmode.service.IServiceWrapper";

        /**
         * Stub and Proxy must use the same code for each call; the two codes follow on from
         * FIRST_CALL_TRANSACTION.
         */
        private static final int TRANSACTION_destroy = IBinder.FIRST_CALL_TRANSACTION;

        private static final int TRANSACTION_getServicePid = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Constructor.
         */
        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface return this object directly within the
            // same process.
            attachInterface(this, Stub.DESCRIPTOR);
        }

        /**
         * Returns the local object in its own process, else a proxy to the remote one.
         */
        public static IServiceWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(Stub.DESCRIPTOR);
            if (local instanceof IServiceWrapper) {
                return (IServiceWrapper) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data,
                final Parcel reply, final int flags) throws RemoteException {
            // Each call checks the token in its own case. INTERFACE_TRANSACTION carries no token,
            // and any other code goes to Binder's default handling.
            switch (code) {
                case TRANSACTION_destroy:
                    data.enforceInterface(Stub.DESCRIPTOR);
                    destroy();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getServicePid:
                    data.enforceInterface(Stub.DESCRIPTOR);
                    final int result = getServicePid();
                    reply.writeNoException();
                    // Written after the status header, in the order that Proxy.getServicePid reads
                    // it.
                    reply.writeInt(result);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(Stub.DESCRIPTOR);
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IServiceWrapper {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void destroy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(TRANSACTION_destroy, data, reply, 0);
                    // Rethrows here an exception that the service reported in the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled whether the transaction succeeds or throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getServicePid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getServicePid, data, reply, 0);
                    reply.readException();
                    // The return value is read before the finally block recycles the reply.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

}
