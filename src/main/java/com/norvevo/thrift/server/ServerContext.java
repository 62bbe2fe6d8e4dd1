/*
 * Context object exposing a RealRpcConnection through its one getter.
 */
package com.norvevo.thrift.server;

import com.velrivel.rpc.tcp.RealRpcConnection;

public interface ServerContext {
	
	public RealRpcConnection getRpcConnection();

}
