/*
 * Event handler for the nonblocking server. For each new client it asks the NIO connection manager
 * for a server connection bound to the input protocol and gives it the server's dispatcher. It
 * then queues the connection-created callback and wraps the connection in a context. The protocol
 * passed as output is not used.
 */
package com.velrivel.rpc.tcp.server.duplex;

import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.server.ServerContext;
import com.velrivel.rpc.tcp.Action;
import com.velrivel.rpc.tcp.NIORpcConnectionManager;
import com.velrivel.rpc.tcp.RealRpcConnection;
import com.velrivel.rpc.tcp.ServiceDispatcher;
import com.velrivel.rpc.tcp.client.duplex.EventAction;

public class NIODuplexServerEventHandler extends
		DuplexServerEventHandler {

	public NIODuplexServerEventHandler(ServiceDispatcher dispatcher,
			Action<RealRpcConnection> disconnectionEvent,
			Action<RealRpcConnection> connectionCreatedEvent) {
		super(dispatcher, disconnectionEvent,connectionCreatedEvent);
	}

	@Override
	public ServerContext createContext(TProtocol input, TProtocol output) {
		RealRpcConnection conn = NIORpcConnectionManager.INSTANCE.newServerConnection(input);
		conn.setDispatcher(dispatcher);
		// The callback runs on the event pool, so it may run after this context is returned and
		// messages have started flowing.
		if(connectionCreatedEvent!=null){
			EventAction ea = new EventAction(connectionCreatedEvent,conn);
			evtInvoker.execute(ea);
		}
		return new DuplexServerContext(conn);
	}

}
