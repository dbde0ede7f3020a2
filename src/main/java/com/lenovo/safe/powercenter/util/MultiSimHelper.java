package com.lenovo.safe.powercenter.util;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * the Class MultiSimHelper, which is a helper to provide support on platform with multiple sim.
 */
public final class MultiSimHelper {

    /**
     * This lazy singleton has no synchronization, so two threads calling first at once may each
     * build an instance.
     */
    private static MultiSimHelper instance = null;
    private Class<?> telephonyClass = null;
    /**
     * The multi-SIM answer is cached in static fields, so it is computed once per process and
     * shared by every instance.
     */
    private static boolean multiSimChecked = false;
    private static boolean multiSimResult = false;
    private Object telephonyObject = null;

    /**
     * Get the singleton instance of the Class MultiSimHelper.
     * 
     * @param context The context
     * @return Return the singleton instance
     */
    public static MultiSimHelper getInstance(Context context) {
        // A null context never creates the instance; it only returns whatever was built before,
        // possibly null.
        if (context == null) { 
            return instance; 
        }
        
        if (instance == null) {
            instance = new MultiSimHelper(context);
        }

        return instance;
    }
    
    /**
     * Constructor of the Class MultiSimHelper.
     * 
     * @param context The context
     */
    private MultiSimHelper(Context context) {
        super();
        
        try {
            // The telephony class is looked up by reflection; if it is absent, both fields stay
            // null and every query returns its default.
            telephonyClass = Class.forName("android.provider.MultiSIMUtils");
            Method method = telephonyClass.getMethod("getDefault", Context.class);
            telephonyObject = method.invoke(null, context);
        } catch (Exception e) {
            Log.e("MultiSimHelper", "Exception occured while initializing: " + e.getMessage());
        }
    }

    /**
     * Get the subscriber ID of data.
     *
     * @return Return the subscriber ID of data.
     */
    public final String getDataSubscriberId() {
        String result = null;

        // Callers get null when reflection setup failed or the call threw, not only when no ID
        // exists.
        if (telephonyClass != null && telephonyObject != null) {
            try {
                Method method = telephonyClass.getMethod("getDataSubscriberId");
                result = (String) method.invoke(telephonyObject);
            } catch (Exception e) {
                Log.e("MultiSimHelper", e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Get the number of physical phones available.
     *
     * @return Return the number of physical phones available
     */
    private int getPhoneCount() {
        // Zero is returned on any failure, which makes isMultiSim report false.
        int result = 0;

        if ((telephonyClass != null) && (telephonyObject != null)) {
            try {
                Method method = telephonyClass.getMethod("getPhoneCount");
                result = (Integer) method.invoke(telephonyObject);
            } catch (Exception e) {
                Log.e("MultiSimHelper", e.getMessage(), e);
            }
        }

        return result;
    }
    
    /**
     * Get the state of the SIM card of the specific slot.
     *
     * @param slot Slot id of SIM card
     * @return Return the state of the SIM card
     */
    public final int getSimState(int slot) {
        // Zero is returned when the helper is unavailable or the reflective call fails.
        int result = 0;

        if ((telephonyClass != null) && (telephonyObject != null)) {
            try {
                Method method = telephonyClass.getMethod("getSimState", int.class);
                result = (Integer) method.invoke(telephonyObject, slot);
            } catch (Exception e) {
                Log.e("MultiSimHelper", e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Get the subscriber ID of the specific slot.
     *
     * @param slot Slot id of SIM card
     * @return Return the subscriber ID of the specific slot.
     */
    public final String getSubscriberId(int slot) {
        String result = null;

        if ((telephonyClass != null) && (telephonyObject != null)) {
            try {
                Method method = telephonyClass.getMethod("getSubscriberId", int.class);
                result = (String) method.invoke(telephonyObject, slot);
            } catch (Exception e) {
                Log.e("MultiSimHelper", e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Return status whether this platform is multiple sim or not.
     *
     * @return Return status whether this platform is multiple sim or not.
     */
    public final boolean isMultiSim() {
        if (multiSimChecked) {
            return multiSimResult;
        } else {
            // The flag is set before the count is read, so a failed lookup is cached as false and
            // never retried.
            multiSimChecked = true;
            int phoneCount = getPhoneCount();
            multiSimResult = (phoneCount > 1);
            
            return multiSimResult;
        }
    }

}
