/*
 * Runs a nonblocking, multi-selector server on a port. It binds the socket, builds a selector
 * server with the duplex processor and transport factory, and attaches the NIO event handler with
 * this server's dispatcher and callbacks. It then blocks in serve. The select thread count and the
 * callbacks are read only here, so they must be set before server is called.
 */
package com.velrivel.rpc.tcp.server.duplex;

import com.norvevo.thrift.server.TServer;
import com.norvevo.thrift.server.TThreadedSelectorServer;
import com.norvevo.thrift.transport.TNonblockingServerSocket;
import com.norvevo.thrift.transport.TTransportException;
import com.velrivel.rpc.tcp.DuplexProcessor;
import com.velrivel.rpc.tcp.transport.DuplexTransportFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NIO服务
 * 
 *
 */
public class NIORpcDuplexServer extends RpcDuplexServer{
	private Logger logger = LoggerFactory.getLogger(NIORpcDuplexServer.class);
	private TServer server;
	/**
	 * Defaults to the processor count plus one, e.g. 9 on an 8-core machine.
	 */
	private int selectThreads =  Runtime.getRuntime().availableProcessors()+1;//默认比CPU数量多1

	/**
	 * 多线程select线程数量
	 * 
	 * @param selectThreads
	 */
	public void setSelectThreads(int selectThreads) {
		this.selectThreads = selectThreads;
	}

	@Override
	public void server(int port) {

		try {
			TNonblockingServerSocket serverTransport = new TNonblockingServerSocket(port);
			DuplexProcessor processor = new DuplexProcessor();
			server = new TThreadedSelectorServer(new TThreadedSelectorServer.Args(serverTransport).
					selectorThreads(selectThreads).
					processor(processor).transportFactory(new DuplexTransportFactory()));
			logger.info("Start server on port "+port);
			server.setServerEventHandler(new NIODuplexServerEventHandler(dispatcher,disconnectionEvent,connectionCreatedEvent));
			// Blocks the calling thread until the server stops; AsynRpcServerRunner runs it on a
			// separate thread instead.
			server.serve();
		}catch(TTransportException e){
			// A transport failure such as a bind error reaches the caller.
			throw new RuntimeException(e);
		}
	}
}
