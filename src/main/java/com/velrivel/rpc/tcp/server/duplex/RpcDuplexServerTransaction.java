/*
 * Base for server request transactions. recRequest stores the request and decodes its arguments
 * from the target method's parameter types, unless the target is a RpcServiceProcessor. It then
 * queues a RequestInvocation on the invocation pool, which later calls the subclass's getResponse.
 * Sending a request from this side is refused with NotSupportedException.
 */
package com.velrivel.rpc.tcp.server.duplex;

import com.norvevo.thrift.protocol.TProtocol;
import com.velrivel.rpc.serialize.RpcBody;
import com.velrivel.rpc.serialize.RpcRequest;
import com.velrivel.rpc.serialize.RpcResponse;
import com.velrivel.rpc.tcp.RpcDuplexTransaction;
import com.velrivel.rpc.tcp.exception.NotSupportedException;
import com.velrivel.rpc.tcp.server.RpcServiceProcessor;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RpcDuplexServerTransaction implements RpcDuplexTransaction{
	private final Logger logger = LoggerFactory.getLogger(RpcDuplexServerTransaction.class);
	protected Method method;
	protected Object iface;// handler 或 RpcProxy
	protected TProtocol proto;
	protected ExecutorService invocationThreadPool;
	protected RpcRequest request;//请求

	public RpcDuplexServerTransaction(Method method, Object iface,
			TProtocol proto, ExecutorService invocationThreadPool) {
		this.method = method;
		this.iface = iface;
		this.proto = proto;
		this.invocationThreadPool = invocationThreadPool;
	}
	
	/**
	 * Leaves method, iface and the pool null, so an instance built this way fits only the paths
	 * that send a ready-made response, not recRequest.
	 */
	public RpcDuplexServerTransaction(TProtocol proto) {
		this.proto = proto;
	}

	@Override
	public void recRequest(RpcBody rpcbody) throws Exception {
		// The body form wraps the raw body in a new request and then follows the same
		// decode-and-queue path.
		request = new RpcRequest();
		request.setBody(rpcbody);
		recRequest(request);
	}
	
	/**
	 * 接收数据
	 * @throws Exception 
	 */
	@Override
	public void recRequest(RpcRequest request) throws Exception{
		this.request = request;
		if(iface instanceof RpcServiceProcessor){
			logger.debug(proto.toString()+" seqid = "+request.getBody().getHead().getSeqid()+" invoke RpcServiceProcessor in a new thread");
		}else{
			// Decoding runs on the receiving thread before anything is queued, so a decode failure
			// is thrown to the caller and no invocation is queued.
			request.decode(method.getParameterTypes());
			logger.debug(proto.toString()+" seqid = "+request.getBody().getHead().getSeqid()+" decoding done");
		}
		//提交调用任务进行执行
		invocationThreadPool.execute(new RequestInvocation(this));
	}
	
	public abstract RpcResponse getResponse() throws Exception;
	
	@Override
	public void sendRequest() throws Exception {
		throw new NotSupportedException();
	}
}
