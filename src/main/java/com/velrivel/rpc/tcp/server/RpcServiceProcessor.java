/*
 * Service that works on raw message bodies: process maps a request body to a response body, and
 * the name passed at construction identifies it. The server transactions in this package hand such
 * objects the undecoded body instead of calling a reflected method.
 */
package com.velrivel.rpc.tcp.server;

import com.velrivel.rpc.serialize.RpcBody;

public abstract class RpcServiceProcessor extends BaseService{
	private String serviceName;
	public RpcServiceProcessor(String serviceName)
	{
		this.serviceName = serviceName;
	}
	public String getServiceName() {
		return serviceName;
	}
	public abstract RpcBody process(RpcBody request) throws Exception ;
}
