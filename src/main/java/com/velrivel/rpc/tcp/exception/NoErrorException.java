/*
 * Checked exception that only passes an optional message and cause to Exception, adding no state
 * of its own.
 */
package com.velrivel.rpc.tcp.exception;

public class NoErrorException extends Exception{
	public NoErrorException()
	{
		super();
	}
	
	public NoErrorException(String message, Throwable cause) {
		super(message, cause);
	}
	public NoErrorException(String message) {
		super(message);
	}
	public NoErrorException(Throwable cause) {
		super(cause);
	}
}
