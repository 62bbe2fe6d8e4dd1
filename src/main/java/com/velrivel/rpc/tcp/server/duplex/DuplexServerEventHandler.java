/*
 * Server event hooks shared by the duplex handlers. Subclasses build the connection and its
 * context in createContext. This class refreshes the connection's timestamp before each dispatched
 * message. On disconnect, it destroys the connection and then queues the disconnection callback.
 * Callbacks run on a separate cached pool rather than the server's thread, so a slow callback does
 * not hold up message handling. preServe does nothing.
 */
package com.velrivel.rpc.tcp.server.duplex;

import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.server.ServerContext;
import com.norvevo.thrift.server.TServerEventHandler;
import com.norvevo.thrift.transport.TTransport;
import com.velrivel.rpc.tcp.Action;
import com.velrivel.rpc.tcp.RealRpcConnection;
import com.velrivel.rpc.tcp.ServiceDispatcher;
import com.velrivel.rpc.tcp.client.duplex.EventAction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 服务事件处理
 * 
 *
 */
public abstract class DuplexServerEventHandler implements TServerEventHandler{
	protected final ServiceDispatcher dispatcher;
	protected final Action<RealRpcConnection> disconnectionEvent;//客户端连接中断事件
	protected final Action<RealRpcConnection> connectionCreatedEvent;//客户端连接创建事件
	
	//执行连接事件回调的线程池
	protected final ExecutorService evtInvoker = Executors.newCachedThreadPool(new ThreadFactory(){
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("DuplexServerEventHandler-Event");
			return t;
		}
	});
	public DuplexServerEventHandler(ServiceDispatcher dispatcher,Action<RealRpcConnection> disconnectionEvent,Action<RealRpcConnection> connectionCreatedEvent){
		this.dispatcher = dispatcher;
		this.disconnectionEvent = disconnectionEvent;
		this.connectionCreatedEvent = connectionCreatedEvent;
	}
	
	@Override
	public void preServe() {

	}
	/**
	 * processContext is executed upon new message dispatching.
	 */
	public void processContext(ServerContext serverContext,
			TTransport inputTransport, TTransport outputTransport) {
		// Runs for each dispatched message and marks the connection as recently active.
		serverContext.getRpcConnection().updateTimestamp();
	}
	
	/**
	 * deleteContext is executed on client disconnected.
	 */
	public void deleteContext(ServerContext serverContext, TProtocol input,
			TProtocol output) {
		RealRpcConnection conn = serverContext.getRpcConnection();
		// The connection is destroyed before the callback is queued, so the callback always
		// receives an already destroyed connection.
		conn.destroy();//销毁连接
		// A null callback means no listener was set, so only the destroy happens.
		if(disconnectionEvent!=null){
			EventAction ea = new EventAction(disconnectionEvent,conn);
			evtInvoker.execute(ea);
		}
	}
	
}
