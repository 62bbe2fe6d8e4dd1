/*
 * Keeps one process-wide client connection manager that reuses a connection per "address:port" and
 * wraps accepted server protocols in duplex connections. The shared selector thread is created
 * lazily on first use, and every client connection made here is handed that selector and the
 * shared callback pool.
 */
package com.velrivel.rpc.tcp;

import com.norvevo.thrift.protocol.TProtocol;
import com.velrivel.rpc.tcp.client.duplex.ClientSelectorThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NIORpcConnectionManager extends RpcConnectionManager
{
	private final Logger logger = LoggerFactory.getLogger(RpcConnectionManager.class);
	
	public static final NIORpcConnectionManager INSTANCE = new NIORpcConnectionManager();
	private volatile ClientSelectorThread clientSelectThread;
	
	private NIORpcConnectionManager()
	{}

	@Override
	protected synchronized void init()
	{
		// Checked again under the method lock so that concurrent first callers start only one
		// selector thread.
		if(clientSelectThread == null)
		{
			DuplexProcessor processor = new DuplexProcessor();
			clientSelectThread = new ClientSelectorThread(new ClientSelectorThread.Args(null).selectorThreads(GlobalSystemConfig.selectorThreads).processor(processor));
			clientSelectThread.startThreads();
		}
	}
	@Override
	public RealRpcConnection getConnection(String address, int port,
			RpcConnectionType type) throws Exception
	{
		if(clientSelectThread == null)
			init();
		String key = address + ":" + port;
		synchronized (lock)
		{
			RealRpcConnection conn = connsStubs.get(key);
			if(conn == null)
			{
				conn = new NIORpcConnection(address,port,callbackThreadPool,type,clientSelectThread);
				// A connection that is not open is still returned but not cached, so the next call
				// for the same address and port builds a new one.
				if(conn.isOpen())
					connsStubs.put(key, conn);
				logger.debug("new connection ,address {} port {}",address,port);
			}
			conn.updateTimestamp();
			return conn;
		}
	}

	@Override
	public RealRpcConnection newServerConnection(TProtocol proto)
	{
		NIORpcConnection conn = new NIORpcConnection(proto,RpcConnectionPosition.SERVER,RpcConnectionType.DUPLEX,
				serConnsStubs,callbackThreadPool);
		serConnsStubs.put(conn.getId(), conn);
		return conn;
	}

}
