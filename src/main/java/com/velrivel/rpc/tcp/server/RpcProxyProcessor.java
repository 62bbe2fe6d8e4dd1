/*
 * Abstract processor whose service name is fixed as PROXY; subclasses still have to implement
 * process.
 */
package com.velrivel.rpc.tcp.server;

public abstract class RpcProxyProcessor extends RpcServiceProcessor {

	public RpcProxyProcessor() {
		super("PROXY");
	}
}
