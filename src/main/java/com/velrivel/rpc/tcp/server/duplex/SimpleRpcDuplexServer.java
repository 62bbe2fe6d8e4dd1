/*
 * Runs a blocking RPC server on a given port. server(port) opens a server socket, wraps each
 * accepted connection with the duplex transport factory, and passes requests to a DuplexProcessor
 * on a thread pool. Before serving, it installs an event handler built from the inherited
 * dispatcher and connection events. The I/O thread bounds must be set before server() is called,
 * because they are read only when the pool is built.
 */
package com.velrivel.rpc.tcp.server.duplex;

import com.norvevo.thrift.server.TServer;
import com.norvevo.thrift.server.TThreadPoolServer;
import com.norvevo.thrift.transport.TServerSocket;
import com.norvevo.thrift.transport.TTransportException;
import com.velrivel.rpc.tcp.DuplexProcessor;
import com.velrivel.rpc.tcp.transport.DuplexTransportFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleRpcDuplexServer extends RpcDuplexServer {

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private TServer server;
	
	private int minThreads = 200;
	
	private int maxThreads = 5000;
	
	public SimpleRpcDuplexServer() {
		super();
	}
	
	public void setMinIOThreads(int minThreads){
		
		this.minThreads = minThreads;
	}
	
	public void setMaxIOThreads(int maxThreads){
		
		this.maxThreads = maxThreads;
	}
	
	@Override
	public void server(int port) {
		TServerSocket serverTransport;
		try {
			serverTransport = new TServerSocket(port);
			DuplexProcessor processor = new DuplexProcessor();
            server = new TThreadPoolServer(
                    new TThreadPoolServer.Args(serverTransport).minWorkerThreads(minThreads).maxWorkerThreads(maxThreads)
                            .processor(processor).transportFactory(new DuplexTransportFactory()));
            logger.info("Start server on port " + port);
            server.setServerEventHandler(new SimpleDuplexServerEventHandler(dispatcher, disconnectionEvent, connectionCreatedEvent));
            // serve() blocks the calling thread while the server runs, so server() does not return
            // until it stops.
            server.serve();
		} catch (TTransportException e) {
			// e.g. the port is in use: the caller is told the server did not start
			throw new RuntimeException(e);
		}
	}
	
}
