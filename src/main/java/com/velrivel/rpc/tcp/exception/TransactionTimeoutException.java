package com.velrivel.rpc.tcp.exception;

/**
 * A call got no answer within its time limit.
 */
public class TransactionTimeoutException extends Exception{
	public TransactionTimeoutException(){
		super();
	}
	public TransactionTimeoutException(String message) {
		super(message);
	}
}
