/*
 * Subclass of TException that adds no state, so it can be thrown wherever that type is declared,
 * with an optional message and cause.
 */
package com.velrivel.rpc.tcp.exception;

import com.norvevo.thrift.TException;

public class NotFoundWrapObjectException extends TException {
	public NotFoundWrapObjectException()
	{
		super();
	}
	
	public NotFoundWrapObjectException(String message, Throwable cause) {
		super(message, cause);
	}
	public NotFoundWrapObjectException(String message) {
		super(message);
	}
	public NotFoundWrapObjectException(Throwable cause) {
		super(cause);
	}
}
