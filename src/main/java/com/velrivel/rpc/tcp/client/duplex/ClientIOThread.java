/*
 * Runs the read loop for one client connection, calling the processor on that connection over and
 * over until any exception ends the loop. After the loop it closes and destroys the connection. It
 * then fires the connection's disconnection event on a private pool that is used once.
 */
package com.velrivel.rpc.tcp.client.duplex;

import com.norvevo.thrift.TException;
import com.norvevo.thrift.TProcessor;
import com.norvevo.thrift.transport.TTransportException;
import com.velrivel.rpc.tcp.RealRpcConnection;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientIOThread implements Runnable {
	private final Logger logger = LoggerFactory.getLogger(ClientIOThread.class);
	private final TProcessor processor;
	private final RealRpcConnection conn;
	/**
	 * Each instance owns its own pool and gives it at most one task, the disconnection event, so
	 * the handler never runs on the reading thread.
	 */
	private final ExecutorService evtInvoker = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("ClientIOThread-Event");
			return t;
		}
	});

	public ClientIOThread(TProcessor processor, RealRpcConnection conn) {
		this.processor = processor;
		this.conn = conn;
		logger.debug(conn.getClass().getName() + "...");
	}

	@Override
	public void run() {

		try {
			while (true) {
				// The loop has no normal exit: only an exception thrown by process reaches the
				// cleanup below.
				processor.process(conn);
			}
		} catch (TTransportException ttx) {
			logger.error("Connection has disconnected from server side. {}",
					ttx.getLocalizedMessage());
		} catch (TException tx) {
			logger.error("Reading thread {}", tx.getLocalizedMessage());
		} catch (Exception x) {
			logger.error("Reading thread {}", x.getLocalizedMessage());
		}

		// 读取结束后关闭连接，并异步通知事件
		conn.close();
		conn.destroy();
		// When no event is registered, the pool gets no task but is still shut down below.
		if (conn.getDisconnectionEvent() != null) {
			EventAction ea = new EventAction(conn.getDisconnectionEvent(), conn);
			evtInvoker.execute(ea);
		}
		// The pool is used only once, so its thread ends when the event has run.
		evtInvoker.shutdown();
		logger.error(conn.getRemoteAddress() + ":" + conn.getRemotePort()
					+ "------------------IO thread has dead");
	}

}
