/*
 * Client that passes each invoke call to a simplex connection fetched from the connection manager
 * for its fixed address and port. The manager is set only in init, so init must run before any
 * invoke. The two callback forms return nothing, and the other two return the Future from the
 * connection. Each call asks the manager for a connection again; whether one is reused is up to
 * the manager.
 */
package com.velrivel.rpc.tcp.client.simplex;

import com.velrivel.rpc.serialize.ExtendsMessage;
import com.velrivel.rpc.tcp.Action;
import com.velrivel.rpc.tcp.Future;
import com.velrivel.rpc.tcp.RealRpcConnection;
import com.velrivel.rpc.tcp.RpcConnectionManager;
import com.velrivel.rpc.tcp.RpcConnectionType;
import com.velrivel.rpc.tcp.client.RpcClient;
import com.velrivel.rpc.tcp.client.duplex.RpcResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RpcProxy implements RpcClient{
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private String address;
	private int port;
	private RpcConnectionManager connManager;
	public RpcProxy(String address,int port)
	{
		this.address = address;
		this.port = port;
	}

	@Override
	public void init(RpcConnectionManager connManager) {
		this.connManager = connManager;
	}
	
	/**
	 * connManager is null until init runs, so calling any invoke first fails here with a
	 * NullPointerException.
	 */
	private RealRpcConnection getConnection() throws Exception
	{
		return connManager.getConnection(address, port,RpcConnectionType.SIMPLEX);
	}
	
	@Override
	public void invoke(String serviceMethodName,
			Action<RpcResult> callback, Object... args) throws Exception {
		RealRpcConnection conn = getConnection();
		conn.invoke(serviceMethodName,callback,args);
	}

	@Override
	public void invoke(ExtendsMessage extMsg,
			String serviceMethodName, Action<RpcResult> callback,
			Object... args) throws Exception {
		RealRpcConnection conn = getConnection();
		conn.invoke(extMsg,serviceMethodName, callback, args);
	}

	@Override
	public Future invoke(ExtendsMessage extMsg,
			String serviceMethodName, Object... args) throws Exception {
		RealRpcConnection conn = getConnection();
		return conn.invoke(extMsg,serviceMethodName,args);
	}

	@Override
	public Future invoke(String serviceMethodName, Object... args)
			throws Exception {
		RealRpcConnection conn = getConnection();
		return conn.invoke(serviceMethodName,args);
	}

}
