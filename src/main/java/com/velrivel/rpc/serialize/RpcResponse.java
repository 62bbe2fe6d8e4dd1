/*
 * Holds a call's result or exception and converts it to and from an RpcBody. encode sets the
 * head's method name, sequence id and optional extensions, then writes either a
 * TApplicationException under head type 3 or the result as field 0 of an RpcResult struct under
 * head type 2. decode branches on the head type of the body already set: type 3 reads the
 * exception, anything else reads field 0 into a default object built from the expected return
 * type. fromException builds and encodes an error reply for a request.
 */
package com.velrivel.rpc.serialize;

import com.norvevo.thrift.TApplicationException;
import com.norvevo.thrift.protocol.TField;
import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.protocol.TProtocolUtil;
import com.norvevo.thrift.protocol.TStruct;
import com.norvevo.thrift.protocol.TType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcResponse extends RpcCodec {

	private Logger logger = LoggerFactory.getLogger(RpcResponse.class);

	private RpcBody body;
	private Object result;
	private Exception exception;

	public RpcResponse() {
	}

	public RpcBody getBody() {
		return body;
	}

	public void setBody(RpcBody body) {
		this.body = body;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	@Override
	public void encode(ExtendsMessage extMsg, String serviceMethodName, int seqid) throws Exception {
		this.body = RpcBody.newEmpty();
		this.body.getHead().setServiceMethodName(serviceMethodName);
		this.body.getHead().setSeqid(seqid);
		if (extMsg != null) {
			this.body.getHead().setExts(extMsg);
		}

		// An exception takes precedence: with both a result and an exception set, only the
		// exception is sent.
		if (this.exception != null) {
			this.body.getHead().setType((byte)3);
			this.body.getHead().makeToBinary();

			TProtocol exceptionOut = RpcBody.getOutProtocol();
			// Only text crosses the wire: class, cause and message are folded into one string, and
			// decode hands back a TApplicationException rather than the original type.
			TApplicationException x = new TApplicationException(String.format("Exception : %s ,Cause : %s ,Message : %s ", exception.toString(), exception.getCause(), exception.getMessage()));
			x.write(exceptionOut);

			exceptionOut.getTransport().flush();

			byte[] data = exceptionOut.getTransport().getBuffer();
			this.body.setBinary(data);
			logger.debug("Encode an error from server");

		} else {
			this.body.getHead().setType((byte)2);
			this.body.getHead().makeToBinary();

			TProtocol bodyOut = RpcBody.getOutProtocol();
			bodyOut.writeStructBegin(new TStruct("RpcResult"));
			byte type = 0;
			// a null result is written as void
			if (this.result != null) {
				type = TypeAdapter.getCode(this.result.getClass());
			} else {
				type = 1;
			}
			switch (type) {
				case 1:
					// The void field has type 1 and id 0 but no value, so decode's case 1 reads
					// nothing after the header.
					bodyOut.writeFieldBegin(new TField("para", (byte)1, (short)(0)));
					bodyOut.writeFieldEnd();
					break;

				case TType.STRUCT:
					bodyOut.writeFieldBegin(new TField("para", TType.STRUCT, (short)(0)));
					super.writeStruct(bodyOut, this.result);
					bodyOut.writeFieldEnd();
					break;

				default:
					super.writePrimitive(bodyOut, this.result, type, (short)(0));
			}

			bodyOut.writeFieldStop();
			bodyOut.writeStructEnd();

			bodyOut.getTransport().flush();

			byte[] data = bodyOut.getTransport().getBuffer();
			this.body.setBinary(data);
		}
	}

	@Override
	public void decode(Class<?> type[]) throws Exception {
		// Only type[0] is used, as the expected result type.
		if (this.body == null || type == null || type.length == 0) {
			throw new IllegalAccessException();
		}

		TProtocol bodyIn = RpcBody.getInProtocol(body.getBinary());
		TField schemeField;

		if (this.body.getHead().getType() == 3) {
			this.exception = TApplicationException.read(bodyIn);
			logger.debug("read an Exception");

		} else {
			// This default stays the result when no field 0 arrives or the field is void, e.g. 0
			// for int, an empty array, or a plain Object for a java.lang class; getWrap returns
			// null only for a null class.
			this.result = TypeAdapter.getWrap(type[0]);
			if (this.result == null) {
				throw new IllegalAccessException("Result object is null");
			}
			bodyIn.readStructBegin();
			while (true) {
				schemeField = bodyIn.readFieldBegin();
				if (schemeField.type == TType.STOP) {
					break;
				}
				// Only field id 0 carries the result; any other field is skipped.
				if (schemeField.id != 0) {
					TProtocolUtil.skip(bodyIn, schemeField.type);
					bodyIn.readFieldEnd();
					continue;
				}
				switch (schemeField.type) {
					case 1:
						break;

					case TType.STRUCT:
						// Fills the getWrap instance in place, whereas the scalar branch replaces
						// result with the value it reads.
						super.readStruct(bodyIn, this.result);
						break;
					default:
						this.result = super.readPrimitive(bodyIn, schemeField.type, this.result.getClass());
				}
				bodyIn.readFieldEnd();
			}
			bodyIn.readStructEnd();
			logger.debug("seqid = " + body.getHead().getSeqid() + " decoding done");
		}
	}

	/**
	 * The request's body must already be set, because its head supplies the method name and seqid
	 * copied into the reply; no extensions are sent.
	 */
	public static RpcResponse fromException(Exception exception, RpcRequest request) throws Exception {
		RpcResponse response = new RpcResponse();
		response.setException(exception);
		response.encode(null, request.getBody().getHead().getServiceMethodName(), request.getBody().getHead().getSeqid());
		return response;
	}

}
