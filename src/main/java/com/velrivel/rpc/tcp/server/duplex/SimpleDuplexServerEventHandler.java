/*
 * Event handler that gets each new server connection from SimpleRpcConnectionManager and gives it
 * the server's dispatcher. It queues the connection-created callback on the event pool and returns
 * the connection wrapped in a context. The protocol passed as output is not used.
 */
package com.velrivel.rpc.tcp.server.duplex;

import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.server.ServerContext;
import com.velrivel.rpc.tcp.Action;
import com.velrivel.rpc.tcp.RealRpcConnection;
import com.velrivel.rpc.tcp.ServiceDispatcher;
import com.velrivel.rpc.tcp.SimpleRpcConnectionManager;
import com.velrivel.rpc.tcp.client.duplex.EventAction;

public class SimpleDuplexServerEventHandler extends
		DuplexServerEventHandler {

	public SimpleDuplexServerEventHandler(ServiceDispatcher dispatcher,
			Action<RealRpcConnection> disconnectionEvent,
			Action<RealRpcConnection> connectionCreatedEvent) {
		super(dispatcher, disconnectionEvent,connectionCreatedEvent);
	}

	@Override
	public ServerContext createContext(TProtocol input, TProtocol output) {
		RealRpcConnection conn = SimpleRpcConnectionManager.INSTANCE.newServerConnection(input);
		conn.setDispatcher(dispatcher);
		// The callback runs on the event pool, so it may still be pending when messages on this
		// connection start being processed.
		if(connectionCreatedEvent!=null){
			EventAction ea = new EventAction(connectionCreatedEvent,conn);
			evtInvoker.execute(ea);
		}
		return new DuplexServerContext(conn);
	}

}
