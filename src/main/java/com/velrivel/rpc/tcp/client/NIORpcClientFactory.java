/*
 * Builds clients bound to the NIO connection manager singleton: a duplex client with no fixed
 * address, or a simplex proxy for one address and port. Each call returns a new object.
 */
package com.velrivel.rpc.tcp.client;

import com.velrivel.rpc.tcp.NIORpcConnectionManager;
import com.velrivel.rpc.tcp.client.duplex.RpcDuplexClient;
import com.velrivel.rpc.tcp.client.simplex.RpcProxy;

public class NIORpcClientFactory{

	public static RpcDuplexClient getRpcDuplexClient(){
		RpcDuplexClient client = new RpcDuplexClient();
		client.init(NIORpcConnectionManager.INSTANCE);
		return client;
	}
	
	public static RpcProxy getRpcSimplexClient(String address,int port){
		RpcProxy proxy = new RpcProxy(address,port);
		proxy.init(NIORpcConnectionManager.INSTANCE);
		return proxy;
	}

}
