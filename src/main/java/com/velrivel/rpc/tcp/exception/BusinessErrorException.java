package com.velrivel.rpc.tcp.exception;

/**
 * A service method failed; the cause is what the service threw.
 */
public class BusinessErrorException extends Exception{
	public BusinessErrorException(String message) {
		super(message);
	}
	public BusinessErrorException(Throwable cause) {
		super(cause);
	}
}
