/*
 * Contract for a server: register service objects, set the connection-created and disconnection
 * callbacks, and serve on a port.
 */
package com.velrivel.rpc.tcp.server;

import com.velrivel.rpc.tcp.Action;
import com.velrivel.rpc.tcp.RealRpcConnection;

public interface RpcServer {
	public void regist(Object service);
	public void onDisconnection(Action<RealRpcConnection> event);
	public void onConnectionCreated(Action<RealRpcConnection> event);
	public void server(int port);
}
