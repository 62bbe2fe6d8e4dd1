/*
 * Keeps one shared manager that hands out simple blocking connections. Client connections are
 * cached, one per address and port, and are created on first demand. Each accepted server protocol
 * becomes a new duplex connection recorded by its id. All client connections share one cached
 * thread pool for their reading threads.
 */
package com.velrivel.rpc.tcp;

import com.norvevo.thrift.protocol.TProtocol;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单Thrift通讯，服务器端与客户端均使用这套API（但它们的配置是不同的）。
 * 使用简单阻塞的线程模式进行的IO操作。
 * 
 */
public final class SimpleRpcConnectionManager extends RpcConnectionManager {
	private final Logger logger = LoggerFactory.getLogger(SimpleRpcConnectionManager.class);

	public final static SimpleRpcConnectionManager INSTANCE = new SimpleRpcConnectionManager();
	
	private SimpleRpcConnectionManager() {

	}

	/**
	 * Threads are created as needed and reused when idle, and every one of them carries the same
	 * name.
	 */
	private static final ExecutorService clientDuplexIOThreadPool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("SimpleClientReadThread");
			return t;
		}
	});

	/**
	 * 获取长连接，若从未进行过连接，则进行连接，若已进行连接则找到原来的连接并返回
	 * 
	 * @param address
	 * @param port
	 * @param type
	 * @return
	 * @throws Exception 
	 */
	@Override
	public RealRpcConnection getConnection(final String address,final int port,RpcConnectionType type) throws Exception{
        RealRpcConnection connection;
        String key = address + ":" + port;
        // Lookup and creation happen under one lock, so two callers asking for the same key get
        // one connection; because the constructor connects, a slow connect also holds up every
        // other caller.
        synchronized (lock) {
           connection = connsStubs.get(key);
           if(connection == null){//尚无连接则新建连接
               connection = new SimpleRpcConnection(address, port , RpcConnectionPosition.CLIENT, clientDuplexIOThreadPool,callbackThreadPool,type);
               connsStubs.put(key, connection);
               logger.debug("new connection ,address {} port {}",address,port);
           }
           // The timestamp is refreshed on every lookup, whether the connection is new or cached.
           connection.updateTimestamp();	
        }
        return connection;
	}
	
	@Override
	public void init() {
	}
	   /**
     * 处理服务器端的连接
     */
	@Override
    public RealRpcConnection newServerConnection(TProtocol proto) {
        SimpleRpcConnection conn = new SimpleRpcConnection(proto, RpcConnectionPosition.SERVER,
                RpcConnectionType.DUPLEX, serConnsStubs,callbackThreadPool);
        serConnsStubs.put(conn.getId(), conn);
        return conn;
    }

}
