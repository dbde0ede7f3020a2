/*
 * Pairs a resolved Method with arguments set through withArgs, which returns the same instance for
 * chaining. invoke passes a null receiver, so it serves static methods only.
 */
package com.lenovo.device.reflect;

import java.lang.reflect.Method;

/**
 * A resolved static method together with the arguments for its call.
 * */
public final class ReflectMethod {
	private ReflectHelper owner = null;
	private Method method = null;
	private Object[] args = null;
	public ReflectMethod(ReflectHelper owner, Method m) {
		this.owner = owner;
		this.method = m;
	}

	public final ReflectMethod withArgs(Object...args) {
		this.args = args;
		return this;
	}
	
	@SuppressWarnings("unchecked")
	public final <T> T invoke() {
		T retValue = null;
		try {
			// A null method, or any exception thrown while invoking, yields null.
			if (method == null) return retValue;
				retValue = (T) (args == null ? method.invoke(null) 
						: method.invoke(null, args));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retValue;
	}

}
