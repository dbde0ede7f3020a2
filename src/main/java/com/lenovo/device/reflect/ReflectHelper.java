/*
 * Calls static methods of a class named in the constructor, by reflection. The class is loaded
 * once; each call then looks up a declared method by name and parameter types, makes it
 * accessible, wraps it in a ReflectMethod and invokes it with the given arguments. Subclasses pass
 * a class name and expose typed static entry points.
 */
package com.lenovo.device.reflect;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for reflective calls to static methods of a class given by name.
 * */
public class ReflectHelper {
	private String className = null;
	private Class<?> clazz = null;
	private Map<String, Method> methodCache = null;
	
	protected Object target = null;
	
	public ReflectHelper(String clazzName) {
		className = clazzName;
		try {
			// If loading fails, clazz stays null and toString reports "null".
			clazz = Class.forName(className);
		} catch (Exception e) {
			Log.v("_FUCK_", "clazzName:" +  clazzName + " can't be loaded!");
			e.printStackTrace();
		}
		methodCache = new HashMap<String, Method>();
		
	}
	
	private ReflectMethod findMethod(String methodName, Class<?>...paramsClass) {
		ReflectMethod m = null;
		try {
			// getDeclaredMethod sees only methods declared on this class, not inherited ones;
			// setAccessible allows non-public methods. On either exception the result is null.
			Method method = clazz.getDeclaredMethod(methodName, paramsClass);
			method.setAccessible(true);
			m = new ReflectMethod(this, method);
		} catch (SecurityException e) {
			Log.v("_FUCK_", "ClazzName:" + className + " ,Method:" + methodName + " has no permission!");
			e.printStackTrace();			
		} catch (NoSuchMethodException e) {
			Log.v("_FUCK_", "ClazzName:" + className + " ,Method:" + methodName + " not found");
			e.printStackTrace();	
		}
		return m;
	}

	/**
	 * paramsClass chooses the overload and param supplies the values in order. T comes from the
	 * caller's assignment and is cast unchecked, so a wrong type fails as a ClassCastException at
	 * the caller.
	 */
	protected final <T> T invokeMethod(String methodName, Class<?>[] paramsClass, Object... param) {
		ReflectMethod method = findMethod(methodName, paramsClass);
        Log.v("__POINTINGCLASS", "class:" +className + " methodName:" + methodName + " ,method = " + method);
		return method.withArgs(param).invoke();
	}
	
	@Override
	public String toString() {
		return clazz == null ? "null" : "class:" + clazz.getName();
	}

}
