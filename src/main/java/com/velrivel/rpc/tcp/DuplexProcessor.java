/*
 * Reads one framed message from a connection and routes it by header type. Type 1 is bound to a
 * registered service method and handed to a new server transaction, while types 2 and 3 go to the
 * client transaction pending under the same seqid. NIO connections fill the connection's shared
 * buffer in steps, first a 4-byte length and then a body of that length, and process returns false
 * until the whole body is present. Failures while routing are sent back to the peer as an
 * exception response instead of being thrown.
 */
package com.velrivel.rpc.tcp;

import com.norvevo.thrift.TException;
import com.norvevo.thrift.TProcessor;
import com.norvevo.thrift.protocol.TProtocol;
import com.velrivel.rpc.serialize.ExtendsMessage;
import com.velrivel.rpc.serialize.RpcBody;
import com.velrivel.rpc.serialize.RpcRequest;
import com.velrivel.rpc.serialize.RpcResponse;
import com.velrivel.rpc.tcp.server.BaseService;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplexProcessor implements TProcessor {

	private final Logger logger = LoggerFactory.getLogger(DuplexProcessor.class);

	@Override
	public boolean process(TProtocol in, TProtocol out) throws TException {

		// Only the connection-based overload is supported; this form always throws.
		throw new TException("Not implementation");
	}

	@Override
	public boolean process(RealRpcConnection conn) throws TException {

		TProtocol proto = conn.getProto();
		ByteBuffer buffer = null;
		if (conn instanceof NIORpcConnection) {
			buffer = ((NIORpcConnection) conn).buffer;
			// When readByteBuffer returns false, no message is handled yet and process reports
			// false.
			if (!proto.readByteBuffer(buffer)) {
				return false;
			} else if (buffer.position() == 4) {
				// 读取到4字节的长度头
				buffer.flip();
				int size = buffer.getInt();
				// The length header is checked before any allocation. A header of 20,000,000
				// exceeds the 10,485,760 default and fails the read, while 3,000,000 replaces the
				// initial 2,097,152-byte buffer with a 3,000,000-byte one.
				if (size < 0 || size > GlobalSystemConfig.maxRequestSize) {
					throw new TException("request size " + size + " is too large........");
				}
				if (((NIORpcConnection) conn).buffer.capacity() < size) {
					buffer = ((NIORpcConnection) conn).buffer = ByteBuffer.allocate(size);
					logger.debug("Allocate a new size " + size + " bytes of  buffer");
				}
				buffer.clear();
				buffer.limit(size);
				return false;
			} else if (buffer.position() > 4) {
				// The body is copied out so the shared buffer can return to a 4-byte limit for the
				// next length header while this message is decoded.
				buffer.flip();
				byte[] buf = new byte[buffer.limit()];
				System.arraycopy(buffer.array(), buffer.position(), buf, 0, buffer.limit());
				buffer = ByteBuffer.wrap(buf);
				((NIORpcConnection) conn).buffer.clear();
				((NIORpcConnection) conn).buffer.limit(4);
				logger.debug("read NIO buffer finished. length = " + buffer.array().length);
			}
		} else {
			buffer = proto.readBinary();
		}

		RpcBody rpcbody = RpcBody.fromBuffer(buffer);
		logger.debug(rpcbody.getHead().getType() + rpcbody.getHead().toString());
		try {
			switch (rpcbody.getHead().getType()) {
			case 1:
				ServiceDispatcher dispatcher = conn.getDispatcher();
				ExecutorService invocationThreadPool = dispatcher.getInvocationThreadPool();
				String serviceMethodName = rpcbody.getHead().getServiceMethodName();
				logger.debug(proto.toString() + " Has read a reqeuest message. " + "seq " + rpcbody.getHead().getSeqid() + " name " + serviceMethodName);
				Service service = dispatcher.getService(serviceMethodName);
				// A name containing a dot that has no exact registration falls back to the service
				// registered as PROXY.
				if (service == null && serviceMethodName.indexOf(".") != -1) {
					// 代理实例
					service = dispatcher.getService("PROXY");
				}
				if (service == null) {
					throw new TException(proto.toString() + " Not found the service method.");
				}
				// BaseService instances are given the current connection and the sender's
				// extension data before the transaction is created, and both are set on the
				// service object itself.
				if (service.getObj() instanceof BaseService) {
					BaseService baseService = (BaseService) service.getObj();
					baseService.setCurrentConn(conn);
					ExtendsMessage emsg = new ExtendsMessage();
					emsg.setFromService(rpcbody.getHead().getExts().getFromService());
					emsg.setToService(rpcbody.getHead().getExts().getToService());
					emsg.setFromAddress(rpcbody.getHead().getExts().getFromAddress());
					baseService.setExtendMsg(emsg);
				}

				RpcDuplexTransaction servTrans = conn.createServerTransaction(service.getMethod(), service.getObj(), invocationThreadPool);
				logger.debug(proto.toString() + " Create a new server transaction");
				servTrans.recRequest(rpcbody);
				break;
			case 2:
			case 3:
				logger.debug(proto.toString() + " Has read a message. " + "seq " + rpcbody.getHead().getSeqid());
				RpcDuplexTransaction cliTrans = conn.getClientTransaction(rpcbody.getHead().getSeqid());
				// A response whose seqid has no pending transaction is logged and dropped.
				if (cliTrans == null) {
					logger.warn("Can't find the transaction with seqid " + rpcbody.getHead().getSeqid());
				} else {
					cliTrans.recResponse(rpcbody);
				}
				break;
			default:
				throw new TException("Unknow message type");
			}
		} catch (Exception e) {
			// Routing errors, including an unknown service or message type, are sent back as a
			// response built from the exception and the received body. A failure while doing so is
			// only logged, and the message still counts as handled.
			try {
				logger.error("server side exception is . ", e);
				RpcRequest request = new RpcRequest();
				request.setBody(rpcbody);
				RpcResponse response = RpcResponse.fromException(e, request);
				RpcDuplexTransaction servTrans = conn.createExceptionServerTransaction();
				servTrans.recResponse(response);
			} catch (Exception e1) {
				logger.error("catch an error when deal an exception to client . ", e1);
			}
		}
		return true;
	}
}
