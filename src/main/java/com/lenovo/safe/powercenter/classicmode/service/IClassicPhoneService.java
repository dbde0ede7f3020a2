/*
 * Binder interface with a Stub that the service side extends and a Proxy that callers receive from
 * asInterface. Each Proxy method writes the interface token and then its arguments into a Parcel,
 * sends it under its own transaction code and reads the reply. Stub.onTransact reads the arguments
 * back in the same order and calls the implementation. Only executePMCommands returns a value; the
 * other calls get back just the exception status. Transaction codes are consecutive from
 * FIRST_CALL_TRANSACTION, so adding or reordering a method changes codes that both processes must
 * agree on.
 */
package com.lenovo.safe.powercenter.classicmode.service;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * AIDL for the classic phone service, which runs the package, activity and status bar commands
 * of classic mode in the root process.
 */
public interface IClassicPhoneService extends IInterface {

    void addPreferredActivity(IntentFilter intentFilter, int filterType, ComponentName[] componentNames, ComponentName componentActivity) throws RemoteException;

    void clearPackagePreferredActivities(String packageName) throws RemoteException;

    void clearRecentTask(int recenttasks) throws RemoteException;

    void destroy() throws RemoteException;

    void disableComponents(ComponentName[] names, boolean forceStop) throws RemoteException;

    void enableComponents(ComponentName[] names) throws RemoteException;

    void setStatusBarUsable(boolean isUsable) throws RemoteException;

    boolean executePMCommands(List<String> pkgNames, String cmdType, String uuid) throws RemoteException;

    void updateDatabasePath(String path) throws RemoteException;

    void removeTask(int tid, int flags) throws RemoteException;

    public static abstract class Stub extends Binder
            implements IClassicPhoneService {

        private static final String DESCRIPTOR = "com.lenovo.safe.powercenter.classicmode.service.IClassicPhoneService";

        /**
         * onTransact's range check treats this as the lowest code and TRANSACTION_removeTask as
         * the highest, so a new code past removeTask must also widen that check.
         */
        private static final int TRANSACTION_addPreferredActivity = IBinder.FIRST_CALL_TRANSACTION;

        private static final int TRANSACTION_clearPackagePreferredActivities = IBinder.FIRST_CALL_TRANSACTION + 1;

        private static final int TRANSACTION_clearRecentTask = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static final int TRANSACTION_destroy = IBinder.FIRST_CALL_TRANSACTION + 3;

        private static final int TRANSACTION_disableComponents = IBinder.FIRST_CALL_TRANSACTION + 4;

        private static final int TRANSACTION_enableComponents = IBinder.FIRST_CALL_TRANSACTION + 5;

        private static final int TRANSACTION_setStatusBarUsable = IBinder.FIRST_CALL_TRANSACTION + 6;

        private static final int TRANSACTION_executePMCommands = IBinder.FIRST_CALL_TRANSACTION + 7;

        private static final int TRANSACTION_updateDatabasePath = IBinder.FIRST_CALL_TRANSACTION + 8;

        private static final int TRANSACTION_removeTask = IBinder.FIRST_CALL_TRANSACTION + 9;

        /**
         * Constructor.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it and asInterface skips the proxy.
            attachInterface(this, Stub.DESCRIPTOR);
        }

        /**
         * Returns the local object in its own process, else a proxy to the remote one.
         */
        public static IClassicPhoneService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Gives the object attached under this descriptor when the binder lives in this
            // process, and null for a remote binder.
            IInterface local = obj.queryLocalInterface(Stub.DESCRIPTOR);
            if (local instanceof IClassicPhoneService) {
                return (IClassicPhoneService) local;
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
            // INTERFACE_TRANSACTION lies outside the call range and carries no token, so it is
            // answered before the range check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(Stub.DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range are handed to Binder's default handling.
            if (code < TRANSACTION_addPreferredActivity || code > TRANSACTION_removeTask) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel whose leading token is not this descriptor by throwing
            // SecurityException, before any argument is read.
            data.enforceInterface(Stub.DESCRIPTOR);
            switch (code) {
                case TRANSACTION_addPreferredActivity:
                    // Arguments are read in the Proxy's write order: filter, int type, component
                    // array, then the single component. readTypedObject gives null where the proxy
                    // wrote a null object.
                    addPreferredActivity(data.readTypedObject(IntentFilter.CREATOR), data.readInt(),
                            data.createTypedArray(ComponentName.CREATOR), data.readTypedObject(ComponentName.CREATOR));
                    break;
                case TRANSACTION_clearPackagePreferredActivities:
                    clearPackagePreferredActivities(data.readString());
                    break;
                case TRANSACTION_clearRecentTask:
                    clearRecentTask(data.readInt());
                    break;
                case TRANSACTION_destroy:
                    destroy();
                    break;
                case TRANSACTION_disableComponents:
                    // A boolean travels as an int, 1 or 0; any nonzero value reads as true.
                    disableComponents(data.createTypedArray(ComponentName.CREATOR), data.readInt() != 0);
                    break;
                case TRANSACTION_enableComponents:
                    enableComponents(data.createTypedArray(ComponentName.CREATOR));
                    break;
                case TRANSACTION_setStatusBarUsable:
                    setStatusBarUsable(data.readInt() != 0);
                    break;
                case TRANSACTION_executePMCommands:
                    // The only call whose reply carries a value, so it writes its own reply and
                    // returns instead of reaching the shared writeNoException below.
                    final boolean result = executePMCommands(data.createStringArrayList(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_updateDatabasePath:
                    updateDatabasePath(data.readString());
                    break;
                case TRANSACTION_removeTask:
                    removeTask(data.readInt(), data.readInt());
                    break;
            }
            // Writes the no-exception header that Proxy.transact checks with readException.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IClassicPhoneService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                // Every request starts with the descriptor token that Stub.onTransact checks with
                // enforceInterface.
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                return data;
            }

            /**
             * Sends data, which is recycled, and returns the reply, which the caller recycles.
             */
            private Parcel transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flag 0 makes the call synchronous: the thread waits until the service has
                    // replied.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows on this side an exception that the service reported in the reply
                    // header.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    // On failure no caller ever gets the reply, so it is recycled here before
                    // rethrowing.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled in every case, so callers must not touch data
                    // after transact.
                    data.recycle();
                }
                return reply;
            }

            @Override
            public void addPreferredActivity(IntentFilter intentFilter, int filterType, ComponentName[] componentNames, ComponentName componentActivity) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedObject(intentFilter, 0);
                data.writeInt(filterType);
                data.writeTypedArray(componentNames, 0);
                data.writeTypedObject(componentActivity, 0);
                // The reply holds only the status header, so it is recycled at once.
                transact(TRANSACTION_addPreferredActivity, data).recycle();
            }

            @Override
            public void clearPackagePreferredActivities(String packageName) throws RemoteException {
                Parcel data = obtain();
                data.writeString(packageName);
                transact(TRANSACTION_clearPackagePreferredActivities, data).recycle();
            }

            @Override
            public void clearRecentTask(int recenttasks) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(recenttasks);
                transact(TRANSACTION_clearRecentTask, data).recycle();
            }

            @Override
            public void destroy() throws RemoteException {
                // destroy takes no arguments, so the token-only parcel from obtain is sent as it
                // is.
                transact(TRANSACTION_destroy, obtain()).recycle();
            }

            @Override
            public void disableComponents(ComponentName[] names, boolean forceStop) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedArray(names, 0);
                data.writeInt(forceStop ? 1 : 0);
                transact(TRANSACTION_disableComponents, data).recycle();
            }

            @Override
            public void enableComponents(ComponentName[] names) throws RemoteException {
                Parcel data = obtain();
                data.writeTypedArray(names, 0);
                transact(TRANSACTION_enableComponents, data).recycle();
            }

            @Override
            public void setStatusBarUsable(boolean isUsable) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(isUsable ? 1 : 0);
                transact(TRANSACTION_setStatusBarUsable, data).recycle();
            }

            @Override
            public boolean executePMCommands(List<String> pkgNames, String cmdType, String uuid) throws RemoteException {
                Parcel data = obtain();
                data.writeStringList(pkgNames);
                data.writeString(cmdType);
                data.writeString(uuid);
                Parcel reply = transact(TRANSACTION_executePMCommands, data);
                // Reads the int the Stub wrote after the status header; nonzero means true.
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void updateDatabasePath(String path) throws RemoteException {
                Parcel data = obtain();
                data.writeString(path);
                transact(TRANSACTION_updateDatabasePath, data).recycle();
            }

            @Override
            public void removeTask(int tid, int flags) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(tid);
                data.writeInt(flags);
                transact(TRANSACTION_removeTask, data).recycle();
            }
        }
    }

}
