package com.lenovo.safe.powercenter;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's service manager, for the start command and the classic mode tests. A service that a
 * process adds (the classic phone service that DemonServer's main starts as root) is found by its
 * name afterwards, where Robolectric's drops it; and "package", which Robolectric doesn't serve,
 * is the package manager that Robolectric runs, so what the root server asks of IPackageManager
 * changes the package state that the app's PackageManager shows.
 */
@Implements(ServiceManager.class)
public class SystemServiceManager extends ShadowServiceManager {
    /**
     * Concurrent, because a main run on its own thread adds services while the main thread looks
     * them up.
     */
    private static final Map<String, IBinder> ADDED = new ConcurrentHashMap<String, IBinder>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        ADDED.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        // A service a process added wins over "package" and over Robolectric's own services.
        if (ADDED.containsKey(name)) {
            return ADDED.get(name);
        }
        // Each lookup of "package" gets a new binder on the same PackageManager.
        return "package".equals(name) ? packageService() : ShadowServiceManager.getService(name);
    }

    private static IBinder packageService() {
        Binder binder = new Binder();
        // Attached under the interface's descriptor, so IPackageManager.Stub.asInterface finds the
        // proxy locally and no parcels are made.
        binder.attachInterface((IPackageManager) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] {IPackageManager.class}, (proxy, method, args) -> call(method, args)),
                IPackageManager.class.getName());
        return binder;
    }

    /**
     * A call is made on PackageManager's method of the same name whose parameters begin the
     * call's, so the trailing user id and calling package fall away; the stopped state, which
     * PackageManager can't set, is kept in the package's flags.
     */
    private static Object call(Method method, Object[] args) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        if ("setPackageStoppedState".equals(method.getName())) {
            // args: package name, then true to stop or false to start.
            ApplicationInfo info = shadowOf(pm).getInternalMutablePackageInfo((String) args[0]).applicationInfo;
            info.flags = (Boolean) args[1] ? info.flags | ApplicationInfo.FLAG_STOPPED : info.flags & ~ApplicationInfo.FLAG_STOPPED;
            return null;
        }
        for (Method m : PackageManager.class.getMethods()) {
            int n = m.getParameterCount();
            // Types must match position for position. A call (String, int, int) matches
            // PackageManager's (String, int), and the last int is dropped.
            if (m.getName().equals(method.getName()) && n <= method.getParameterCount()
                    && Arrays.equals(m.getParameterTypes(), Arrays.copyOf(method.getParameterTypes(), n))) {
                return m.invoke(pm, Arrays.copyOf(args, n));
            }
        }
        // A call with no such method fails at once instead of answering with a default.
        throw new UnsupportedOperationException(method.getName());
    }
}
