package com.lenovo.safe.powercenter.classicmode.common;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective access to the methods and fields of a class, hidden ones included. Instance members
 * are reached on the object given to setInstance; static ones need no instance.
 */
public class ReflectClass {
    private static final String TAG = "ReflectClass";

    private Class<?> mClass = null;

    private Object mInstance = null;

    public ReflectClass(Class<?> cls) {
        mClass = cls;
    }

    /**
     * If the class cannot be loaded, it is logged and every later lookup fails.
     */
    public ReflectClass(String className) {
        // On failure mClass stays null, and the lookups below then throw NullPointerException
        // instead of returning null or false.
        try {
            mClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void setInstance(Object instance) {
        mInstance = instance;
    }

    /**
     * Returns the method declared by the class itself, made accessible, or null when it has none
     * with these parameter types.
     */
    public Method getDeclaredMethod(String name, Class<?>... parameterTypes) {
        try {
            // Finds only methods the class itself declares, not inherited ones. setAccessible lets
            // private ones be called.
            Method method = mClass.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Returns the public method, inherited ones included.
     */
    public Method getMethod(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        return mClass.getMethod(name, parameterTypes);
    }

    /**
     * True only for a method the class itself declares. An inherited public method reports false
     * here, although getMethod finds it.
     */
    public boolean hasMethod(String name, Class<?>... parameterTypes) {
        return getDeclaredMethod(name, parameterTypes) != null;
    }

    /**
     * Calls the method on the instance; a static method ignores it.
     */
    public Object invoke(Method method, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        return method.invoke(mInstance, args);
    }

    /**
     * Only public fields count, inherited ones included. getField does not see private ones.
     */
    public boolean hasField(String name) {
        try {
            mClass.getField(name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    public int getFieldValueInt(String name) throws NoSuchFieldException, IllegalAccessException {
        // Reads from the object given to setInstance. With no instance set, a non-static field
        // cannot be read.
        return mClass.getField(name).getInt(mInstance);
    }

    public int getStaticFieldValueInt(String name) throws NoSuchFieldException, IllegalAccessException {
        // The field must be static, because it is read with no instance.
        return mClass.getField(name).getInt(null);
    }
}
