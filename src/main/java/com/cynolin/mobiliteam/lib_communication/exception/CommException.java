/*
 * Communication-layer exception that carries a message, or a message and a cause, and passes both
 * straight to MTException.
 */
package com.cynolin.mobiliteam.lib_communication.exception;

import com.cynolin.mobiliteam.core.exception.MTException;

public class CommException extends MTException{

	public CommException(String message) {
		super(message);
	}
	public CommException(String message, Throwable e) {
		super(message,e);
	}
	
	private static final long serialVersionUID = 1L;

}
