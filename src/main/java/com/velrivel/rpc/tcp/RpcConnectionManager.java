/*
 * Holds the state every connection manager shares: the client table keyed by "address:port", the
 * server table keyed by connection id, one callback pool, the lock guarding client lookups and a
 * global sequence counter. The first constructor call starts a three-thread scheduler that runs
 * three detectors every detecterInterval ms: one destroys idle simplex client connections, one
 * destroys idle server connections, and one fails client transactions running longer than
 * maxClientTransactionTime. Subclasses supply init, getConnection and newServerConnection.
 */
package com.velrivel.rpc.tcp;

import com.norvevo.thrift.protocol.TProtocol;
import com.velrivel.rpc.serialize.RpcRequest;
import com.velrivel.rpc.serialize.RpcResponse;
import com.velrivel.rpc.tcp.client.duplex.RpcDuplexClientTransaction;
import com.velrivel.rpc.tcp.exception.TransactionTimeoutException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RpcConnectionManager
{
	private final Logger logger = LoggerFactory.getLogger(RpcConnectionManager.class);
	/**
	 * 客户端连接表锁
	 */
	protected final static Object lock = new Object();
	/**
	 * 序列号生成器
	 * 此序列号是tcp连接中的唯一标识一次Transaction
	 */
	protected final static AtomicInteger seqid = new AtomicInteger();
	/**
	 * Shared with RealRpcConnection.destroy, which removes a client entry only while it still maps
	 * to the destroyed connection.
	 */
	protected final static Map<String, RealRpcConnection> connsStubs = new ConcurrentHashMap<String, RealRpcConnection>();//address port,connection
	protected final static Map<String, RealRpcConnection> serConnsStubs = new ConcurrentHashMap<String, RealRpcConnection>();//connection id,connection
	/**
	 * Cached pool given to every connection for callbacks; all its threads share the one name.
	 */
	protected final static ExecutorService callbackThreadPool = Executors.newCachedThreadPool(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r);
			t.setName("CallbackThreadPool");
			return t;
		}

	});
	private static ScheduledExecutorService executor;// detect the destroy
																							// of connection
	// between client and server per
	// period.

	protected RpcConnectionManager()
	{
		// Only the first constructed manager creates and schedules the detectors; each task waits
		// one interval before its first run and then the same gap after each run ends.
		if (executor == null)
		{
			executor = Executors.newScheduledThreadPool(3,new ThreadFactory()
			{

				@Override
				public Thread newThread(Runnable r)
				{
					Thread t = new Thread(r);
					t.setName("DetectorThread");
					return t;
				}
			});
			logger.debug("IdleTimeout " + GlobalSystemConfig.maxIdleConnectionTimeMS + " MS.");
			logger.debug("MaxTransactionTimeout " + GlobalSystemConfig.maxClientTransactionTime + " MS.");
			executor.scheduleWithFixedDelay(
					new IdleSimplexConnectionDetector(),
					GlobalSystemConfig.detecterInterval,
					GlobalSystemConfig.detecterInterval,
					TimeUnit.MILLISECONDS);
			executor.scheduleWithFixedDelay(
					new IdleServerConnectionDetector(),
					GlobalSystemConfig.detecterInterval,
					GlobalSystemConfig.detecterInterval, 
					TimeUnit.MILLISECONDS);
			executor.scheduleWithFixedDelay(
					new TimeoutTransactionDetector(),
					GlobalSystemConfig.detecterInterval,
					GlobalSystemConfig.detecterInterval,
					TimeUnit.MILLISECONDS);
		}
	}
	protected abstract void init();
	/**
	 * Closes the connection it removes; nothing happens when no entry holds the key.
	 */
	protected void removeConnection(String address,int port)
	{
		RealRpcConnection conn = connsStubs.remove(address+":" + port);
		if(conn != null)
			conn.close();
	}
	public abstract RealRpcConnection getConnection(String address,int port,RpcConnectionType type) throws Exception;
	public abstract RealRpcConnection newServerConnection(TProtocol proto);
	/**
	 * Scans without the lock to collect candidates, then rechecks each under the lock that
	 * getConnection holds while refreshing timestamps. For example, with maxIdleConnectionTimeMS
	 * 60000 and nowTime 100000, a connection last used at 30000 is collected, but if getConnection
	 * hands it out at 100500 before the lock is taken, 100000 - 100500 is negative and it
	 * survives.
	 */
	private final class IdleSimplexConnectionDetector implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				long nowTime = System.currentTimeMillis();
				logger.debug("Detect idle client simplex connection ...");
				Iterator<Map.Entry<String, RealRpcConnection>> iterator = connsStubs.entrySet().iterator();
				ArrayList<RealRpcConnection> idleConn = new ArrayList<RealRpcConnection>();
				while (iterator.hasNext())
				{
					// Remove connection if it is idle for long time.
					Map.Entry<String, RealRpcConnection> entry = iterator.next();
					RealRpcConnection conn = entry.getValue();
					// Only SIMPLEX connections expire here; duplex client connections are never
					// expired by this detector.
					if(conn.getType() == RpcConnectionType.SIMPLEX && (nowTime - conn.getTimestamp()) > GlobalSystemConfig.maxIdleConnectionTimeMS)
					{
						idleConn.add(conn);
					}
				}
				synchronized (RpcConnectionManager.lock)
				{
					for (RealRpcConnection conn : idleConn)
					{
						if ((nowTime - conn.getTimestamp()) >= GlobalSystemConfig.maxIdleConnectionTimeMS)
						{
							// destroy also fails the connection's pending transactions and removes
							// it from connsStubs.
							conn.close();
							conn.destroy();
							logger.error(String.format(" ---- connection %s:%d is timeout", conn.getRemoteAddress(),conn.getRemotePort()));
							logger.error("client connection size is " + connsStubs.size());
						}
					}
				}

			} catch (Exception e)
			{
				logger.error("",e);
			}

		}
	}
	/**
	 * Same two-pass scan over server connections, done without the lock because getConnection
	 * never touches this table.
	 */
	private final class IdleServerConnectionDetector implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				long nowTime = System.currentTimeMillis();
				logger.debug("Detect idle server connection ...");
				Iterator<Map.Entry<String, RealRpcConnection>> iterator = serConnsStubs.entrySet().iterator();
				ArrayList<RealRpcConnection> idleConn = new ArrayList<RealRpcConnection>();
				while (iterator.hasNext())
				{
					// Remove connection if it is idle for long time.
					Map.Entry<String, RealRpcConnection> entry = iterator.next();
					RealRpcConnection conn = entry.getValue();
					if(conn.getPosition() == RpcConnectionPosition.SERVER && (nowTime - conn.getTimestamp()) > GlobalSystemConfig.maxIdleConnectionTimeMS)
					{
						idleConn.add(conn);
					}
				}
				for (RealRpcConnection conn : idleConn)
				{
					if ((nowTime - conn.getTimestamp()) >= GlobalSystemConfig.maxIdleConnectionTimeMS)
					{
						conn.close();
						conn.destroy();
						logger.error(" ---- server connection " + conn.getId() + " is timeout");
						logger.error("server connection size is " + serConnsStubs.size());
					}
				}

			} catch (Exception e)
			{
				logger.error("",e);
			}

		}
	}
	/**
	 * Walks only the client table; each transaction older than maxClientTransactionTime is
	 * answered with a TransactionTimeoutException response. With a limit of 30000 ms, a
	 * transaction started at 50000 is failed once nowTime passes 80000.
	 */
	private final class TimeoutTransactionDetector implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				long nowTime = System.currentTimeMillis();

				logger.debug("Detect timeout transaction ...");
				Iterator<Map.Entry<String, RealRpcConnection>> connIterator = connsStubs.entrySet().iterator();
				while (connIterator.hasNext())
				{
					Map.Entry<String, RealRpcConnection> connEntry = connIterator.next();
					Map<Integer, RpcDuplexClientTransaction> transMap = connEntry.getValue().getTransmap();

					logger.info(connEntry.getKey() + " Transaction size : " + transMap.size());
					Iterator<Map.Entry<Integer, RpcDuplexClientTransaction>> iterator = transMap.entrySet().iterator();
					ArrayList<RpcDuplexClientTransaction> timeoutTrans = new ArrayList<RpcDuplexClientTransaction>();

					while (iterator.hasNext())
					{
						// Collect transactions that have run too long.
						Map.Entry<Integer, RpcDuplexClientTransaction> entry = iterator.next();
						RpcDuplexClientTransaction trans = entry.getValue();
						if ((nowTime - trans.getStartTime()) > GlobalSystemConfig.maxClientTransactionTime)
						{
							timeoutTrans.add(trans);
						}
					}
					for (RpcDuplexClientTransaction t : timeoutTrans)
					{
						RpcRequest request = t.getRequest();
						// Removing by seqid claims the transaction; if it was already removed
						// elsewhere it is skipped.
						RpcDuplexClientTransaction trans = transMap.remove(request.getBody().getHead().getSeqid());
						if(trans == null)
							continue;
						RpcResponse response = RpcResponse.fromException(new TransactionTimeoutException(),request);
						trans.recResponse(response);
						logger.error(String.format("Transaction %s %d is timeout", request.getBody().getHead().getServiceMethodName(),request.getBody().getHead().getSeqid()));
					}
				}
			} catch (Exception e)
			{
				logger.error("",e);
			}
		}

	}
	/**
	 * One counter for all connections in the process: the first id is 1 and, being an int, it
	 * wraps to negative after Integer.MAX_VALUE.
	 */
	public static int getSeqid()
	{
		return seqid.incrementAndGet();
	}
}
