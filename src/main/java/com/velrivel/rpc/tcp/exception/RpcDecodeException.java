/*
 * TException subclass that has no no-argument constructor, so each construction supplies a
 * message, a cause or both.
 */
package com.velrivel.rpc.tcp.exception;

import com.norvevo.thrift.TException;

public class RpcDecodeException extends TException {
	public RpcDecodeException(String message, Throwable cause) {
		super(message, cause);
	}
	public RpcDecodeException(String message) {
		super(message);
	}
	public RpcDecodeException(Throwable cause) {
		super(cause);
	}
}
