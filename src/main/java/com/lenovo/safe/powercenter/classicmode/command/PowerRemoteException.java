/*
 * Remote exception whose message is set at construction or replaced by initCause.
 */
package com.lenovo.safe.powercenter.classicmode.command;

import android.os.RemoteException;

public class PowerRemoteException extends RemoteException{

	private String mMessage;
	
	private static final long serialVersionUID = 9051347060745215192L;

	public PowerRemoteException(){
        super();
	}

	public PowerRemoteException(String message){
	       super();
	       mMessage = message;
	   }
	
	public String getMessage(){
	        return mMessage == null ? super.getMessage() : mMessage;
	    }

	    @Override
	    public Throwable initCause(Throwable cause){
	        // A cause replaces any earlier message with its toString(); a null cause clears it so
	        // getMessage falls back to the superclass message.
	        mMessage = cause == null ? null : cause.toString();
	        return super.initCause(cause);
	    }
}
