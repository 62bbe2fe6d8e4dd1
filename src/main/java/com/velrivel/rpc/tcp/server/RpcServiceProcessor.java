package com.velrivel.rpc.tcp.server;

import com.velrivel.rpc.serialize.RpcBody;

public abstract class RpcServiceProcessor extends BaseService{
	private String ServiceName;
	public RpcServiceProcessor(String serviceName)
	{
		this.ServiceName = serviceName;
	}
	public String getServiceName() {
		return ServiceName;
	}
	/**
	 * Receives the raw, undecoded request body and returns the response body to send as is.
	 */
	public abstract RpcBody process(RpcBody request) throws Exception ;
}
