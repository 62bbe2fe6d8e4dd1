/*
 * Base for one RPC connection, either a client that dialled an address and port or a server end
 * wrapping an accepted protocol. Calls go through invoke, which takes a process-wide sequence id,
 * has the subclass build and send a transaction, and refreshes the alive time the idle detectors
 * read. Pending client transactions sit in transMap by sequence id until a reply or destroy
 * finishes them, and destroy also drops the connection from whichever manager table holds it.
 */
package com.velrivel.rpc.tcp;

import com.norvevo.thrift.protocol.TProtocol;
import com.velrivel.rpc.serialize.ExtendsMessage;
import com.velrivel.rpc.serialize.RpcBody;
import com.velrivel.rpc.serialize.RpcResponse;
import com.velrivel.rpc.tcp.client.duplex.RpcDuplexClientTransaction;
import com.velrivel.rpc.tcp.client.duplex.RpcResult;
import com.velrivel.rpc.tcp.exception.DisconnectionException;
import com.velrivel.rpc.tcp.server.duplex.RpcDuplexServerTransaction;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RealRpcConnection
{
	protected TProtocol proto;
	protected RpcConnectionPosition position = RpcConnectionPosition.UNKNOW;
	private ServiceDispatcher dispatcher;
	private RpcConnectionType type = RpcConnectionType.UNKNOW;

	protected String remoteAddress;

	protected int remotePort;

	private Object extra;

	protected Action<RealRpcConnection> event;

	private long aliveTime; // Last serve time in millis.

	/**
	 * Read and changed from the detector thread as well as from callers, hence a concurrent map.
	 */
	protected final Map<Integer, RpcDuplexClientTransaction> transMap = new ConcurrentHashMap<Integer, RpcDuplexClientTransaction>();//seqid,RpcTransaction

	private final String id;
	/**
	 * Set only for server connections; destroy removes this connection's id from it.
	 */
	private final Map<String, RealRpcConnection> serConnsStubs;
	private final Logger logger = LoggerFactory
			.getLogger(RealRpcConnection.class);

	/**
	 * Client side: proto stays null here, so isOpen is false and invoke throws until a subclass
	 * sets it.
	 */
	protected RealRpcConnection(String address, int port,final RpcConnectionType type) throws Exception
	{
		this.remoteAddress = address;
		this.remotePort = port;
		this.type = type;
		this.position = RpcConnectionPosition.CLIENT;
		this.id = UUID.randomUUID().toString();
		this.serConnsStubs = null;

		updateTimestamp();
	}

	/**
	 * Server side: the protocol already exists, so the connection is usable at once.
	 */
	protected RealRpcConnection(TProtocol proto,final RpcConnectionPosition position,RpcConnectionType type,final Map<String, RealRpcConnection> serConnsStubs)
	{
		this.proto = proto;
		this.position = position;
		this.type= type;
		this.id = UUID.randomUUID().toString();
		this.serConnsStubs = serConnsStubs;

		updateTimestamp();
	}
	protected abstract void connect(String address,int port) throws Exception;

	public TProtocol getProto()
	{
		return proto;
	}

	public void close()
	{
		if(proto != null && proto.getTransport() != null)
			proto.getTransport().close();
	}
	/**
	 * True only when both a protocol and its transport exist and the transport reports open.
	 */
	public boolean isOpen()
	{
		if(proto != null && proto.getTransport() != null && proto.getTransport().isOpen())
			return true;
		return false;
	}
	public void setDispatcher(ServiceDispatcher dispatcher)
	{
		this.dispatcher = dispatcher;
	}
	public ServiceDispatcher getDispatcher()
	{
		return dispatcher;
	}
	public void setDisconnectionEvent(Action<RealRpcConnection> event)
	{
		this.event = event;
	}
	public Action<RealRpcConnection> getDisconnectionEvent()
	{
		return event;
	}
	protected abstract void afterEncode();
	/**
	 * Rejects a missing protocol or an empty method name before any sequence id is taken, and a
	 * null extMsg becomes an empty one. Updating the timestamp after sending keeps a busy
	 * connection from being picked by the idle detectors.
	 */
	public void invoke(ExtendsMessage extMsg, String serviceMethodName,
			Action<RpcResult> callback, Object... args) throws Exception
	{
		if(proto == null)
			throw new IllegalAccessException();
		if(serviceMethodName == null || serviceMethodName.equals(""))
			throw new IllegalArgumentException("ServiceMethodName is null");
		if(extMsg == null)
			extMsg = new ExtendsMessage();
		//seqid是tcp连接中的唯一标识一次调用。
		int seqid = RpcConnectionManager.getSeqid();
		RpcDuplexClientTransaction trans = createClientTransaction(extMsg,
				serviceMethodName, args, callback,seqid);
		trans.sendRequest();
		afterEncode();
		updateTimestamp();
	}

	public void invoke(String serviceMethodName,Action<RpcResult> callback, Object... args) throws Exception
	{
		invoke(null,serviceMethodName, callback, args);
	}

	public Future invoke(String serviceMethodName, Object... args) throws Exception
	{
		return invoke(null,serviceMethodName, args);
	}
	/**
	 * Non-blocking form: the Future is started and its action becomes the callback, so the result
	 * arrives through the returned Future.
	 */
	public Future invoke(ExtendsMessage extMsg, String serviceMethodName, Object... args)  throws Exception
	{
		Future f = new Future();
		f.begin();
		invoke(extMsg,serviceMethodName, f.getAction(), args);
		return f;
	}
	protected abstract RpcDuplexServerTransaction createServerTransaction(Method method,Object service,ExecutorService threadPool);
	protected abstract RpcDuplexServerTransaction createExceptionServerTransaction();
	/**
	 * Removes the entry as it reads it, so a second lookup of the same seqid returns null.
	 */
	protected RpcDuplexClientTransaction getClientTransaction(int seqid)
	{
		RpcDuplexClientTransaction clientTrans = transMap.get(seqid);
		transMap.remove(seqid);
		return clientTrans;
	}
	protected abstract RpcDuplexClientTransaction createClientTransaction(final ExtendsMessage extMsg, String serviceMethodName,
		Object[] args, Action<RpcResult> callback,final int seqid);
	public abstract RpcDuplexClientTransaction createClientTransaction(RpcBody body, Action<RpcResult> callback);

	public String getRemoteAddress()
	{
		return remoteAddress;
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	public RpcConnectionType getType()
	{
		return type;
	}

	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	protected Map<Integer, RpcDuplexClientTransaction> getTransmap()
	{
		return transMap;
	}

	/**
	 * Synchronized because the detector threads read the time while callers update it.
	 */
	public synchronized void updateTimestamp()
	{
		aliveTime = System.currentTimeMillis();
	}
	public synchronized long getTimestamp()
	{
		return aliveTime;
	}
	/**
	 * Fails every pending transaction with a DisconnectionException response, logging any that
	 * throw and going on to the next, then empties the map.
	 */
	public void destroy()
	{
		if(isOpen())
			close();
		Iterator<Map.Entry<Integer, RpcDuplexClientTransaction>> iterator = transMap.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<Integer, RpcDuplexClientTransaction> entry = iterator.next();
			RpcDuplexClientTransaction trans = entry.getValue();
			try
			{
				RpcResponse response = RpcResponse.fromException(new DisconnectionException("Destroy a connectin and make exception"), trans.getRequest());
				trans.recResponse(response);
			} catch (Exception e)
			{
				logger.error("",e);
			}
		}
		transMap.clear();
		// Server connections leave serConnsStubs by id; a position of UNKNOW leaves both tables
		// untouched.
		if(position == RpcConnectionPosition.SERVER)
			serConnsStubs.remove(id);
		else if(position == RpcConnectionPosition.CLIENT)
		{
			// Only this connection leaves the table: a newer one stored under the same
			// "address:port" stays.
			RpcConnectionManager.connsStubs.remove(getRemoteAddress() + ":" + getRemotePort(), this);
		}

		logger.error("destroy a connection... id = "+id+" position="+position + " type="+type + " "+proto.toString());
	}
	public RpcConnectionPosition getPosition()
	{
		return position;
	}
	public String getId()
	{
		return id;
	}
	@Override
	public String toString()
	{
		return proto.toString();
	}
}
