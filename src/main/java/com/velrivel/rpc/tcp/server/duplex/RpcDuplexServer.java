/*
 * Base for duplex servers. Registered service objects go into one dispatcher per server. The
 * connection callbacks are stored for subclasses to pass to their event handler when server
 * starts. Setting a callback again replaces the previous one.
 */
package com.velrivel.rpc.tcp.server.duplex;

import com.velrivel.rpc.tcp.Action;
import com.velrivel.rpc.tcp.RealRpcConnection;
import com.velrivel.rpc.tcp.ServiceDispatcher;
import com.velrivel.rpc.tcp.server.RpcServer;

/**
 * 双工服务
 * 
 *
 */
public abstract class RpcDuplexServer implements RpcServer{
	
	/**
	 * Each server instance has its own dispatcher, which its event handler gives to every
	 * connection.
	 */
	protected ServiceDispatcher dispatcher = new ServiceDispatcher();
	protected Action<RealRpcConnection> disconnectionEvent;//客户端连接中断事件
	protected Action<RealRpcConnection> connectionCreatedEvent;//客户端连接创建事件

	/**
	 * 添加rpc业务处理器
	 * 
	 * @param service
	 */
	@Override
	public void regist(Object service)
	{
		dispatcher.regist(service);
	}
	
	@Override
	public abstract void server(int port);

	@Override
	public void onDisconnection(Action<RealRpcConnection> event) {
		this.disconnectionEvent = event;
	}

	@Override
	public void onConnectionCreated(Action<RealRpcConnection> event) {
		this.connectionCreatedEvent = event;
	}
}
