/*
 * Writes a client request's serialized body to the connection's protocol transport, holding a lock
 * for the whole write and flush. If either step fails, it resets the buffered transport and
 * rethrows the error. A request with no body is refused before any bytes are written.
 */
package com.velrivel.rpc.tcp.client.duplex;

import com.norvevo.thrift.protocol.TProtocol;
import com.velrivel.rpc.serialize.RpcRequest;
import com.velrivel.rpc.tcp.Action;
import com.velrivel.rpc.tcp.transport.BufferIOStreamTransport;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleRpcDuplexClientTransaction extends RpcDuplexClientTransaction {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	public SimpleRpcDuplexClientTransaction(RpcRequest request, Action<RpcResult> callback,
			TProtocol proto,ExecutorService executor) {
		super(request, callback,proto,executor);
	}

	@Override
	public void sendRequest() throws Exception{
		if(request.getBody() == null){
			throw new IllegalAccessException("Rpcbody is null"); 
		}
		ByteBuffer buffer = request.getBody().toBinary();
		// Locking on the shared proto stops concurrent requests on one connection from
		// interleaving their bytes.
		synchronized(proto){
			try{
					// Only the remaining bytes are written: the offset is arrayOffset plus
					// position and the length is limit minus position, e.g. position 4, limit 20,
					// arrayOffset 0 writes 16 bytes starting at index 4.
					proto.getTransport().write(buffer.array(), buffer.position()+buffer.arrayOffset(), buffer.limit()-buffer.position());
					proto.getTransport().flush();
			}catch(Exception e){
				((BufferIOStreamTransport)proto.getTransport()).reset();
				throw e;
			}
			logger.debug("encoding done, service name is "+request.getBody().getHead().getServiceMethodName()+" seqid "+request.getBody().getHead().getSeqid());
		}
	}
}
