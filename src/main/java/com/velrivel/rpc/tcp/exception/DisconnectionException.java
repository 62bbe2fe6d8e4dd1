/*
 * Checked exception that only passes an optional message and cause to Exception, so callers can
 * catch it apart from other failures.
 */
package com.velrivel.rpc.tcp.exception;

public class DisconnectionException extends Exception{
	public DisconnectionException(){
		super();
	}
	
	public DisconnectionException(String message, Throwable cause) {
		super(message, cause);
	}
	public DisconnectionException(String message) {
		super(message);
	}
	public DisconnectionException(Throwable cause) {
		super(cause);
	}
}
