package android.service.batterymanage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the phone system's alarm-manager binder interface (Lenovo firmware, served by no
 * registry): the system's alarm manager calls the app's AlarmMonitorService through it to report
 * alarms and to ask whether a package may set one.
 */
public interface ILenovoAlarmManagerService extends IInterface {

    void notifyAlarmCreate(String packageName, int type, long interval, int identifyID) throws RemoteException;

    boolean checkAlarmPermissin(String packageName, int type) throws RemoteException;

    void notifyAlarmTriger(String packageName, int type, int result, int identifyID, long interval) throws RemoteException;

    void notifyAlarmDestory(String packageName, int type, int identifyID) throws RemoteException;

    int isPkgInWhiteList(String packageName) throws RemoteException;

    public static abstract class Stub extends Binder
            implements ILenovoAlarmManagerService {

        private static final String DESCRIPTOR = "android.service.batterymanage.ILenovoAlarmManagerService";

        private static final int TRANSACTION_notifyAlarmCreate = IBinder.FIRST_CALL_TRANSACTION;

        private static final int TRANSACTION_checkAlarmPermissin = IBinder.FIRST_CALL_TRANSACTION + 1;

        private static final int TRANSACTION_notifyAlarmTriger = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static final int TRANSACTION_notifyAlarmDestory = IBinder.FIRST_CALL_TRANSACTION + 3;

        private static final int TRANSACTION_isPkgInWhiteList = IBinder.FIRST_CALL_TRANSACTION + 4;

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
                case TRANSACTION_notifyAlarmCreate:
                    data.enforceInterface(Stub.DESCRIPTOR);
                    notifyAlarmCreate(data.readString(), data.readInt(), data.readLong(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_checkAlarmPermissin:
                    data.enforceInterface(Stub.DESCRIPTOR);
                    final boolean allowed = checkAlarmPermissin(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(allowed ? 1 : 0);
                    return true;
                case TRANSACTION_notifyAlarmTriger:
                    data.enforceInterface(Stub.DESCRIPTOR);
                    notifyAlarmTriger(data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_notifyAlarmDestory:
                    data.enforceInterface(Stub.DESCRIPTOR);
                    notifyAlarmDestory(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isPkgInWhiteList:
                    data.enforceInterface(Stub.DESCRIPTOR);
                    final int inWhiteList = isPkgInWhiteList(data.readString());
                    reply.writeNoException();
                    reply.writeInt(inWhiteList);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(Stub.DESCRIPTOR);
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }
    }
}
