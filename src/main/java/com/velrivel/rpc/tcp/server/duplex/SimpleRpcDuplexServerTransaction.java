/*
 * Builds and writes the response for one RPC call over a protocol. getResponse either hands the
 * raw request body to an RpcServiceProcessor or invokes the method by reflection with the decoded
 * arguments, and it turns any failure into an exception response. sendResponse serializes the body
 * and writes it to the transport while holding a lock on the protocol. Both recResponse overloads
 * wrap a ready body in a response and send it the same way.
 */
package com.velrivel.rpc.tcp.server.duplex;

import com.norvevo.thrift.TException;
import com.norvevo.thrift.protocol.TProtocol;
import com.velrivel.rpc.serialize.RpcBody;
import com.velrivel.rpc.serialize.RpcResponse;
import com.velrivel.rpc.tcp.exception.BusinessErrorException;
import com.velrivel.rpc.tcp.server.RpcServiceProcessor;
import com.velrivel.rpc.tcp.transport.BufferIOStreamTransport;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleRpcDuplexServerTransaction extends RpcDuplexServerTransaction{
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	public SimpleRpcDuplexServerTransaction(Method method, Object iface, TProtocol proto, ExecutorService invocationThreadPool) {
		super(method, iface, proto,invocationThreadPool);
	}

	public SimpleRpcDuplexServerTransaction(TProtocol proto) {
		super(proto);
	}

	@Override
	public RpcResponse getResponse() throws Exception {
		RpcResponse response = null;
		try{
			// A service that implements RpcServiceProcessor works on the whole body and returns
			// the reply body itself, so no extra encoding step is done here.
			if(iface instanceof RpcServiceProcessor){
				RpcServiceProcessor serproc = ((RpcServiceProcessor)iface);
				RpcBody respRpcbody = serproc.process(request.getBody());
				response = new RpcResponse();
				response.setBody(respRpcbody);
			}else{
				Object result = method.invoke(iface, request.getArgs());
				response = new RpcResponse();
				response.setResult(result);
				// The reflective result is encoded with the method name and the request's sequence
				// id, which ties the reply to its request.
				response.encode(null, method.getName(), request.getBody().getHead().getSeqid());
			}
			
		}catch(Exception e){
			logger.error("SimpleIO sendResponse . ",e);
			// Method.invoke wraps the target's exception in InvocationTargetException, so
			// getCause() yields the business exception; any other failure is passed on itself.
			BusinessErrorException err = new BusinessErrorException(e.getCause() != null ? e.getCause() : e);
			response = RpcResponse.fromException(err, request);
		}
		logger.debug(proto.toString()+" seqid = "+request.getBody().getHead().getSeqid()+" encoding done");
		
		return response;
	}

	@Override
    public void sendResponse(RpcResponse response) throws Exception {
        ByteBuffer buffer = response.getBody().toBinary();
        // Locking on the protocol keeps concurrent responses on the same connection from
        // interleaving their bytes.
        synchronized (proto) {
            try {
				// Offset and length come from the buffer's position, limit and array offset, so
				// only the unread region is written; for example, position 4, limit 20 and
				// arrayOffset 0 write 16 bytes starting at index 4.
				proto.getTransport().write(buffer.array(),buffer.position() + buffer.arrayOffset(), buffer.limit() - buffer.position());
                proto.getTransport().flush();
            } catch (Exception e) {
                ((BufferIOStreamTransport)proto.getTransport()).reset();
                throw new TException(e);
            }
        }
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
