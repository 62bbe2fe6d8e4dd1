/*
 * Runs a duplex server's server(port) call on a new, unnamed thread and returns at once, so the
 * caller does not wait while the server runs. An exception thrown by server ends only that thread.
 */
package com.velrivel.rpc.tcp.server.duplex;

/**
 * 服务运行支持
 * 
 *
 */
public class AsynRpcServerRunner {
	private static class ServerRunner implements Runnable{
		private RpcDuplexServer server;
		private int port;
		
		public ServerRunner(RpcDuplexServer server,int port) {
			this.server = server;
			this.port = port;
		}
	
		@Override
		public void run() {
			server.server(this.port);
		}
		
	}
	
	public static void start(RpcDuplexServer server,int port){
		new Thread(new ServerRunner(server,port)).start();
	}
}
