/*
 * Declares a Binder interface whose three calls each return a string, and a Stub base class that a
 * service extends to answer them. onTransact maps each incoming transaction code to the matching
 * abstract method, checks the interface token, and writes a no-exception header followed by the
 * string into the reply.
 */
package com.lenovo.safe.powercenter.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL for interprocess service communication
 */
public interface IAppInfoService extends IInterface {

    String getAppName() throws RemoteException;

    String getAppVersion() throws RemoteException;

    String getAppLabel() throws RemoteException;

    public static abstract class Stub extends Binder
            implements IAppInfoService {

        private static final String DESCRIPTOR = "com.lenovo.safe.powercenter.server.IAppInfoService";

        /**
         * Codes run in reverse of declaration order: getAppLabel is FIRST_CALL_TRANSACTION,
         * getAppVersion is one above it and getAppName two above, and any client proxy must send
         * these same numbers.
         */
        private static final int TRANSACTION_getAppName = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static final int TRANSACTION_getAppVersion = IBinder.FIRST_CALL_TRANSACTION + 1;

        private static final int TRANSACTION_getAppLabel = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * Constructor.
         */
        public Stub() {
            attachInterface(this, Stub.DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data,
                final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getAppName:
                    // Rejects the call unless the caller wrote this same descriptor token first.
                    data.enforceInterface(Stub.DESCRIPTOR);
                    final String result1 = getAppName();
                    // The status header is written before the result so the caller can read it
                    // first.
                    reply.writeNoException();
                    reply.writeString(result1);
                    return true;
                case TRANSACTION_getAppVersion:
                    data.enforceInterface(Stub.DESCRIPTOR);
                    final String result2 = getAppVersion();
                    reply.writeNoException();
                    reply.writeString(result2);
                    return true;
                case TRANSACTION_getAppLabel:
                    data.enforceInterface(Stub.DESCRIPTOR);
                    final String result3 = getAppLabel();
                    reply.writeNoException();
                    reply.writeString(result3);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(Stub.DESCRIPTOR);
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }
    }

}
