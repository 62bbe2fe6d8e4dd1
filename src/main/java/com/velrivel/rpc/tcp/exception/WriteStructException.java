/*
 * TException subclass that only forwards an optional message and cause, so it fits methods that
 * declare TException.
 */
package com.velrivel.rpc.tcp.exception;

import com.norvevo.thrift.TException;

public class WriteStructException extends TException{
	public WriteStructException()
	{
		super();
	}
	
	public WriteStructException(String message, Throwable cause) {
		super(message, cause);
	}
	public WriteStructException(String message) {
		super(message);
	}
	public WriteStructException(Throwable cause) {
		super(cause);
	}
}
