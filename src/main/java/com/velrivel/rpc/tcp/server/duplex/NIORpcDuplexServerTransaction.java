/*
 * Server side of one request on a nonblocking connection. getResponse computes the reply, and
 * sendResponse hands the serialized body to the connection instead of writing to the protocol. A
 * RpcServiceProcessor receives the raw request body and returns the response body. Any other
 * service object has the reflected method called with the decoded arguments, and the result is
 * encoded under the request's seqid. A failure on either path is turned into an error response
 * rather than thrown.
 */
package com.velrivel.rpc.tcp.server.duplex;

import com.velrivel.rpc.serialize.RpcBody;
import com.velrivel.rpc.serialize.RpcResponse;
import com.velrivel.rpc.tcp.NIORpcConnection;
import com.velrivel.rpc.tcp.exception.BusinessErrorException;
import com.velrivel.rpc.tcp.server.RpcServiceProcessor;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NIORpcDuplexServerTransaction extends RpcDuplexServerTransaction{
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	private final NIORpcConnection conn;

	public NIORpcDuplexServerTransaction(Method method, Object iface,
			NIORpcConnection conn, ExecutorService invocationThreadPool) {
		super(method,iface,conn.getProto(), invocationThreadPool);
		this.conn = conn;
	}
	
	public NIORpcDuplexServerTransaction(NIORpcConnection conn) {
		super(conn.getProto());
		this.conn = conn;
	}

	@Override
	public RpcResponse getResponse() throws Exception {
		RpcResponse response = null;
		try{
			if(iface instanceof RpcServiceProcessor){
				//如果是RPCProxy 扩展业务
				RpcServiceProcessor serproc = ((RpcServiceProcessor)iface);
				// The processor builds its own response body, so no encode step follows on this
				// path.
				RpcBody respRpcbody = serproc.process(request.getBody());//执行
				response = new RpcResponse();
				response.setBody(respRpcbody);
			}else{
				Object result = method.invoke(iface,request.getArgs());
				response = new RpcResponse();
				response.setResult(result);
				// Encoding with the request's seqid lets the client match this reply to its call.
				response.encode(null,method.getName(),request.getBody().getHead().getSeqid());
			}
		}catch(Exception e){
			logger.error("NIO SendResponse . ", e);
			// Uses getCause because Method.invoke wraps service exceptions in
			// InvocationTargetException; other exceptions, whose cause can be null, are passed on.
			BusinessErrorException err = new BusinessErrorException(e.getCause() != null ? e.getCause() : e);
			// For example, an ArithmeticException thrown by the service arrives wrapped in an
			// InvocationTargetException and is sent back as the cause of the
			// BusinessErrorException.
			response = RpcResponse.fromException(err, request);
		}
		logger.debug(proto.toString()+" seqid = "+request.getBody().getHead().getSeqid()+" encoding done");
		return response;
	}

	@Override
	public void sendResponse(RpcResponse response) throws Exception {
		ByteBuffer buffer = response.getBody().toBinary();
		// The bytes are handed to the connection with putReadyBuffer; nothing is written to the
		// protocol transport in this method.
		conn.putReadyBuffer(buffer);
	}

	@Override
	public void recResponse(RpcBody rpcbody) throws Exception {
		RpcResponse response = new RpcResponse();
		response.setBody(rpcbody);
		sendResponse(response);
		logger.debug(proto.toString()+" seqid = "+rpcbody.getHead().getSeqid()+" encoding an exception done");
	}

	@Override
	public void recResponse(RpcResponse response) throws Exception {
		recResponse(response.getBody());
	}
}
