package com.velrivel.rpc.tcp;

import com.norvevo.thrift.TException;
import com.norvevo.thrift.protocol.TBinaryProtocol;
import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.transport.TNonblockingSocket;
import com.velrivel.rpc.serialize.ExtendsMessage;
import com.velrivel.rpc.serialize.RpcBody;
import com.velrivel.rpc.serialize.RpcRequest;
import com.velrivel.rpc.tcp.client.duplex.ClientSelectorThread;
import com.velrivel.rpc.tcp.client.duplex.NIORpcDuplexClientTransaction;
import com.velrivel.rpc.tcp.client.duplex.RpcDuplexClientTransaction;
import com.velrivel.rpc.tcp.client.duplex.RpcResult;
import com.velrivel.rpc.tcp.server.duplex.NIORpcDuplexServerTransaction;
import com.velrivel.rpc.tcp.server.duplex.RpcDuplexServerTransaction;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non-blocking connection. Outgoing buffers are queued and flushed on OP_WRITE, and incoming
 * frames are read after a 4-byte length header.
 */
public final class NIORpcConnection extends RealRpcConnection {

	private Logger logger = LoggerFactory.getLogger(NIORpcConnection.class);

	private ClientSelectorThread clientSelector;

	protected ExecutorService callbackThreadPool;

	/**
	 * Starts at 2 MiB. DuplexProcessor allocates a larger buffer when a frame needs more, up to
	 * maxRequestSize.
	 */
	protected ByteBuffer buffer = ByteBuffer.allocate(2 * 1024 * 1024);

	private final LinkedBlockingQueue<ByteBuffer> requestMessageQueue = new LinkedBlockingQueue<ByteBuffer>();

	protected SelectionKey selectionKey;

	private Selector selector;

	/**
	 * 客户端构造函数
	 * 
	 * @param address
	 *            地址字符串
	 * @param port
	 *            端口号
	 * @throws Exception
	 */
	protected NIORpcConnection(String address, int port, ExecutorService callbackThreadPool, RpcConnectionType type, ClientSelectorThread clientSelector)
			throws Exception {
		super(address, port, type);
		this.clientSelector = clientSelector;
		this.callbackThreadPool = callbackThreadPool;
		// Limit 4 makes the first read stop after the length header.
		this.buffer.limit(4);
		connect(remoteAddress, remotePort);
	}

	/**
	 * 服务端构造函数
	 * 
	 * @param proto
	 *            协议对象
	 * @param position
	 *            连接位置
	 * @param type
	 *            连接类型
	 * @param serConnsStubs
	 *            用于维护服务提供者的连接信息
	 */
	protected NIORpcConnection(TProtocol proto, RpcConnectionPosition position, RpcConnectionType type, Map<String, RealRpcConnection> serConnsStubs,
			ExecutorService callbackThreadPool) {
		super(proto, position, type, serConnsStubs);
		this.callbackThreadPool = callbackThreadPool;
		this.buffer.limit(4);
	}

	/**
	 * NIO的连接实现
	 */
	@Override
	protected void connect(String address, int port) throws Exception {
		logger.debug("------------------------------------connect " + address + ":" + port + "----------------------------------------");
		TNonblockingSocket transport = new TNonblockingSocket(address, port);
		proto = new TBinaryProtocol(transport);
		// Registering with the selector starts the connect. This thread then waits on the
		// connection's monitor, and wait() returns only when something notifies this object.
		// The selector thread notifies under this monitor, so registering while holding it keeps
		// a connect that fails at once from notifying before this thread waits.
		synchronized (this) {
			clientSelector.addClient(this);
			if (!transport.isOpen()) {
				logger.debug("waitting for connecting server...");
				wait();
			}
		}
		logger.debug("successfully connected to the server");
	}

	/**
	 * A server connection still on its selector only has its input shut: its selector thread then
	 * reads end of stream, closes it and deletes its context, which fires the server's
	 * disconnection action.
	 */
	@Override
	public void close() {
		if (position == RpcConnectionPosition.SERVER && selectionKey != null && selectionKey.isValid()) {
			((TNonblockingSocket) proto.getTransport()).shutdownInput();
		} else {
			super.close();
		}
	}

	@Override
	protected void afterEncode() {
	}

	/**
	 * 自动的服务端事务创建
	 */
	@Override
	protected RpcDuplexServerTransaction createServerTransaction(Method method, Object iface, ExecutorService executor) {
		return new NIORpcDuplexServerTransaction(method, iface, this, executor);
	}

	/**
	 * 自动的服务端事务创建-空事务,用于发送异常
	 */
	@Override
	protected RpcDuplexServerTransaction createExceptionServerTransaction() {
		return new NIORpcDuplexServerTransaction(this);
	}

	@Override
	protected RpcDuplexClientTransaction createClientTransaction(ExtendsMessage extMsg, String serviceMethodName, Object[] requestArgs,
			Action<RpcResult> callback, int seqid) {
		// An empty from-address is filled in from the local socket.
		if (extMsg.getFromAddress() == null || extMsg.getFromAddress().equals("")) {
			extMsg.setFromAddress(proto.getTransport().getFromAddress());
		}
		RpcRequest request = new RpcRequest();
		request.setArgs(requestArgs);
		try {
			request.encode(extMsg, serviceMethodName, seqid);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		RpcDuplexClientTransaction cliTrans = new NIORpcDuplexClientTransaction(request, callback, this, callbackThreadPool);
		// Stored by seqid so DuplexProcessor can hand the matching response to this transaction.
		transMap.put(seqid, cliTrans);
		return cliTrans;
	}

	@Override
	public RpcDuplexClientTransaction createClientTransaction(RpcBody rpcbody, Action<RpcResult> callback) {

		RpcRequest request = new RpcRequest();
		request.setBody(rpcbody);


		RpcDuplexClientTransaction cliTrans = new NIORpcDuplexClientTransaction(request, callback, this, callbackThreadPool);

		transMap.put(request.getBody().getHead().getSeqid(), cliTrans);
		return cliTrans;

	}

	/**
	 * An empty queue switches interest back to read only. This runs under the same lock as
	 * putReadyBuffer, so a buffer added at the same time is not left unsent.
	 */
	public ByteBuffer getHeadReadyBuffer() {
		synchronized (requestMessageQueue) {
			// peek does not remove the buffer, so it remains part of the select set
			ByteBuffer frameBuffer = requestMessageQueue.peek();

			if (frameBuffer == null) {
				// no more data to write
				selectionKey.interestOps(SelectionKey.OP_READ);
				return null;
			} else {
				return frameBuffer;
			}
		}
	}

	public int remainingBuffers() {
		return requestMessageQueue.size();
	}

	/**
	 * Throws NoSuchElementException if the queue is empty.
	 */
	public void removeHeadReadyBuffer() {
		requestMessageQueue.remove();
	}

	/**
	 * 将一个准备就绪的ByteBuffer放入队列中。启动从这里开始侦听WRITE事件的过程
	 * 
	 * @param buffer
	 * @throws TException
	 */
	public void putReadyBuffer(ByteBuffer buffer) throws TException {

		// Adding the buffer and switching to OP_WRITE under one lock keeps this from racing
		// getHeadReadyBuffer's switch back to OP_READ. Interest is write only until the queue
		// empties, and wakeup lets a blocked select see the change.
		synchronized (requestMessageQueue) {
			requestMessageQueue.add(buffer);
			selectionKey.interestOps(SelectionKey.OP_WRITE);
			selector.wakeup();
		}
	}

	public SelectionKey getSelectionKey() {
		return selectionKey;
	}

	public void setSelectionKey(SelectionKey selectionKey) {
		this.selectionKey = selectionKey;
	}

	public Selector getSelector() {
		return selector;
	}

	public void setSelector(Selector selector) {
		this.selector = selector;
	}

}
