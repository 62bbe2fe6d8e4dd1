/*
 * Holds one blocking Thrift binary connection used by either side of a duplex link: the client
 * constructor opens a socket itself, while the server constructor takes a protocol it is handed.
 * Outgoing calls become transactions that share this connection's proto and are stored in transMap
 * under their seqid. On the client side, the first encoded request starts a single ClientIOThread
 * on the supplied I/O pool. That thread runs the shared processor against this connection until
 * reading fails.
 */
package com.velrivel.rpc.tcp;

import com.norvevo.thrift.protocol.TBinaryProtocol;
import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.transport.TSocket;
import com.norvevo.thrift.transport.TTransport;
import com.velrivel.rpc.serialize.ExtendsMessage;
import com.velrivel.rpc.serialize.RpcBody;
import com.velrivel.rpc.serialize.RpcRequest;
import com.velrivel.rpc.tcp.client.duplex.ClientIOThread;
import com.velrivel.rpc.tcp.client.duplex.RpcDuplexClientTransaction;
import com.velrivel.rpc.tcp.client.duplex.RpcResult;
import com.velrivel.rpc.tcp.client.duplex.SimpleRpcDuplexClientTransaction;
import com.velrivel.rpc.tcp.server.duplex.RpcDuplexServerTransaction;
import com.velrivel.rpc.tcp.server.duplex.SimpleRpcDuplexServerTransaction;
import com.velrivel.rpc.tcp.transport.BufferIOStreamTransport;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单Thrift通讯，服务器端与客户端均使用这套API（但它们的配置是不同的）。这套API可以进行单客户端，单服务器端的双工通讯
 * 
 */
public final class SimpleRpcConnection extends RealRpcConnection{
    private ClientIOThread reading;
   	private ExecutorService ioThreadPool;
    protected ExecutorService callbackThreadPool;
    /**
     * One processor instance is shared by every SimpleRpcConnection, and each ClientIOThread
     * passes its own connection to it.
     */
    private static final DuplexProcessor processor = new DuplexProcessor();
    private Logger logger = LoggerFactory.getLogger(SimpleRpcConnection.class);
   
    /**
     * 主动发起连接的构造函数,由SimpleRpcConnectionManager调用
     * @param address
     * @param port
     * @param position
     * @param ioThreadPool
     * @param callbackThreadPool
     * @param type
     * @throws Exception
     */
    protected SimpleRpcConnection(String address, int port,
            RpcConnectionPosition position, ExecutorService ioThreadPool,
            ExecutorService callbackThreadPool, RpcConnectionType type)
            throws Exception {
        super(address, port, type);
        this.ioThreadPool = ioThreadPool;
        this.callbackThreadPool = callbackThreadPool;
        // Position is fixed to CLIENT here, and that is what later lets afterEncode start the
        // reading thread.
        this.position = RpcConnectionPosition.CLIENT;
        // The socket is opened before the constructor returns, so an unreachable address makes
        // construction throw and the manager then stores nothing.
        connect(remoteAddress, remotePort);
    }
    
    /**
     * 被动接受连接的构造函数，由SimpleRpcConnectionManager调用
     * @param proto
     * @param position
     * @param type
     * @param serConnsStubs
     * @param callbackThreadPool
     */
    public SimpleRpcConnection(TProtocol proto, RpcConnectionPosition position,
            RpcConnectionType type, Map<String, RealRpcConnection> serConnsStubs,ExecutorService callbackThreadPool) {
        super(proto, position, type, serConnsStubs);
        // The given protocol is used as it is: no socket is opened and no I/O pool is stored on
        // this path.
        this.callbackThreadPool = callbackThreadPool;
        
    }

    /**
     * 开始连接服务端
     * @param address
     * @param port
     * @throws Exception
     */
    @Override
	protected void connect(String address, int port) throws Exception {
    	logger.debug("------------------------------------connect " + address + ":" + port + "----------------------------------------");
        final TTransport transport = new TSocket(address, port);

        // open() connects at once and throws if the server cannot be reached, before proto is
        // replaced.
        transport.open();

        // Every transaction built afterwards writes and reads through this proto, which layers the
        // binary protocol over a buffered stream transport over the socket.
        proto = new TBinaryProtocol(new BufferIOStreamTransport(transport));
	}
	
	/**
	 * Rpc对象编码完成后，进行其它操作，如启动读IO线程，以便读数据等
	 */
	@Override
	protected void afterEncode(){
        /**
         * 客户端首次使用时创建并启动读线程
         */
        if (position == RpcConnectionPosition.CLIENT && reading == null) {
            // Because reading is checked for null, only the first call after encoding starts a
            // reading thread, and later calls do nothing.
            reading = new ClientIOThread(processor, this);
            ioThreadPool.execute(reading);
        }
	}
	
	@Override
	protected RpcDuplexServerTransaction createServerTransaction(Method method,Object iface,ExecutorService executor){
        // Server transactions get the method and target object to run plus the executor, and they
        // reply over this connection's proto.
        return new SimpleRpcDuplexServerTransaction(method,iface,proto,executor);
	}
	
	/**
	 * 创建异常调用事务
	 */
	@Override
	protected RpcDuplexServerTransaction createExceptionServerTransaction(){
        // This transaction is built from the protocol alone, with no method or target, for
        // answering a call that raised an exception.
        return new SimpleRpcDuplexServerTransaction(proto);
	}
	
	@Override
	protected RpcDuplexClientTransaction createClientTransaction(
			ExtendsMessage extMsg, String serviceMethodName,
			Object[] requestArgs, Action<RpcResult> callback,int seqid){
        /**
         * 为扩展信息的来源地址赋值
         */
        if(extMsg.getFromAddress()==null||extMsg.getFromAddress().equals("")){
        	// Only a null or empty fromAddress is filled from the transport, so an address the
        	// caller set is kept as it is.
        	extMsg.setFromAddress(proto.getTransport().getFromAddress());
        }
        
        RpcRequest request = new RpcRequest();
        request.setArgs(requestArgs);
        try{
        	// encode takes the seqid, so the number stored in the request is the same one used as
        	// the transMap key below.
        	request.encode(extMsg, serviceMethodName, seqid);
        } catch (Exception e) {
        	// A checked encode failure is rethrown unchecked before any transaction is created or
        	// registered.
        	throw new RuntimeException(e);
        }
        
        RpcDuplexClientTransaction cliTrans = new SimpleRpcDuplexClientTransaction(request,callback,proto,callbackThreadPool);
        
        // The transaction is kept in transMap under the seqid just encoded into the request, so
        // the two values always agree.
        transMap.put(seqid, cliTrans);
        return cliTrans;
	}

	/**
	 * 创建客户端事务,供中心服务使用
	 */
	@Override
	public RpcDuplexClientTransaction createClientTransaction(RpcBody rpcbody, Action<RpcResult> callback){
        RpcRequest request = new RpcRequest();
        // The body is used as given and is not encoded again, so it must already carry its head
        // and seqid.
        request.setBody(rpcbody);
        
        RpcDuplexClientTransaction cliTrans = new SimpleRpcDuplexClientTransaction(request,callback,proto,callbackThreadPool);
        
        // The key is read from the body's head rather than passed in, so it matches whatever seqid
        // the body was encoded with.
        transMap.put(request.getBody().getHead().getSeqid(), cliTrans);
        // The body is encoded already; the read thread must run for its response to be read.
        afterEncode();
        return cliTrans;
	}	
}
