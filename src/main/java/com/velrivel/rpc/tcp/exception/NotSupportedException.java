package com.velrivel.rpc.tcp.exception;

import com.norvevo.thrift.TException;

/**
 * Thrown for a type or an operation that is not supported.
 */
public class NotSupportedException extends TException {
	public NotSupportedException()
	{
		super();
	}
}
