/*
 * Per-connection server context that carries the RealRpcConnection made when the client connected,
 * so the event handler can find it again on each message and on disconnect.
 */
package com.velrivel.rpc.tcp.server.duplex;

import com.norvevo.thrift.server.ServerContext;
import com.velrivel.rpc.tcp.RealRpcConnection;

public class DuplexServerContext implements ServerContext {
	private RealRpcConnection conn;
	public DuplexServerContext(RealRpcConnection conn)
	{
		this.conn = conn;
	}
	@Override
	public RealRpcConnection getRpcConnection()
	{
		return this.conn;
	}
}
