/*
 * Carries one call's arguments and converts them to and from an RpcBody. encode replaces the body:
 * it sets the head's method name, type 1, sequence id and optional extensions, then writes the
 * arguments as one RpcArgs struct and stores its bytes. decode reads that struct back from the
 * current body into an array sized by the expected parameter types, so setBody or encode must come
 * first.
 */
package com.velrivel.rpc.serialize;

import com.norvevo.thrift.protocol.TField;
import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.protocol.TProtocolUtil;
import com.norvevo.thrift.protocol.TStruct;
import com.norvevo.thrift.protocol.TType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcRequest extends RpcCodec {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private RpcBody body;
	private Object[] reqArgs;

	public RpcRequest() {
	}

	public RpcBody getBody() {
		return body;
	}

	public void setBody(RpcBody body) {
		this.body = body;
	}

	public Object[] getArgs() {
		return reqArgs;
	}

	public void setArgs(Object[] args) {
		this.reqArgs = args;
	}

	@Override
	public void encode(ExtendsMessage extMsg, String serviceMethodName, int seqid) throws Exception {
		// A null array is rejected, while an empty one yields a struct holding only the stop
		// field.
		if (this.reqArgs == null) {
			throw new IllegalAccessException("args is null");
		}
		this.body = RpcBody.newEmpty();
		this.body.getHead().setServiceMethodName(serviceMethodName);
		this.body.getHead().setType((byte)1);
		this.body.getHead().setSeqid(seqid);

		if (extMsg != null) {
			this.body.getHead().setExts(extMsg);
		}

		this.body.getHead().makeToBinary();

		TProtocol bodyOut = RpcBody.getOutProtocol();
		bodyOut.writeStructBegin(new TStruct("RpcArgs"));

		byte type;

		// each non-null argument is written with field id = position + 1
		for (int i = 0; i < reqArgs.length; i ++) {
			// Example: args {"a", null, 5} produce fields 1 and 3 only, and the receiver leaves
			// slot 2 null.
			if (reqArgs[i] == null) {
				continue;
			}
			type = TypeAdapter.getCode(reqArgs[i].getClass());
			switch (type) {
				case TType.STRUCT:
					bodyOut.writeFieldBegin(new TField("para", TType.STRUCT, (short)(i + 1)));
					super.writeStruct(bodyOut, reqArgs[i]);
					bodyOut.writeFieldEnd();
					break;
				default:
					// Lists and scalars get no field header here; writePrimitive is given the id
					// instead, while the struct branch above writes its own header.
					super.writePrimitive(bodyOut, reqArgs[i], type, (short)(i + 1));
			}
		}

		bodyOut.writeFieldStop();
		bodyOut.writeStructEnd();

		bodyOut.getTransport().flush();

		byte[] bodyBin = bodyOut.getTransport().getBuffer();
		this.body.setBinary(bodyBin);
	}

	@Override
	public void decode(Class<?> type[]) throws Exception {
		if (this.body == null) {
			throw new IllegalAccessException("body is null");
		}

		TProtocol bodyIn = RpcBody.getInProtocol(body.getBinary());
		// Each value goes to its field id's place, so an argument sent as null stays null in its place.
		Object[] args = new Object[type.length];
		TField schemeField;
		Object paramInstance;
		Object value;

		bodyIn.readStructBegin();
		while (true) {
			schemeField = bodyIn.readFieldBegin();
			if (schemeField.type == TType.STOP) {
				break;
			}
			// Ids outside 1..type.length are skipped whole, e.g. id 3 when only two parameter
			// types are expected.
			if (schemeField.id < 1 || schemeField.id > type.length) {
				TProtocolUtil.skip(bodyIn, schemeField.type);
				bodyIn.readFieldEnd();
				continue;
			}
			switch (schemeField.type) {
				case TType.STRUCT:
					// The declared parameter class must have an accessible no-argument
					// constructor; readStruct then fills the new instance.
					paramInstance = type[schemeField.id - 1].newInstance();
					super.readStruct(bodyIn, paramInstance);
					args[schemeField.id - 1] = paramInstance;
					break;
				default:
					value = super.readPrimitive(bodyIn, schemeField.type, type[schemeField.id - 1]);
					// A null from readPrimitive leaves the slot null, even for a primitive
					// parameter such as int.
					if (value != null) {
						args[schemeField.id - 1] = value;
					}
			}
			bodyIn.readFieldEnd();
		}
		bodyIn.readStructEnd();
		this.reqArgs = args;
	}

}
