/*
 * Frames one RPC message as a head followed by an opaque body. fromBuffer splits an incoming
 * frame, decodes the head fields, and keeps the raw head and body bytes. toBinary joins a head
 * encoded by RpcHead.makeToBinary with the body bytes, adding length prefixes. getInProtocol and
 * getOutProtocol wrap bytes in a binary protocol over a new transport on each call.
 */
package com.velrivel.rpc.serialize;

import com.norvevo.thrift.TException;
import com.norvevo.thrift.protocol.TBinaryProtocol;
import com.norvevo.thrift.protocol.TProtocol;
import com.velrivel.rpc.tcp.transport.RpcBodyDecodeTransport;
import com.velrivel.rpc.tcp.transport.RpcBodyEndodeTransport;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * 协议体
 * 
 */
public class RpcBody {

	private RpcHead head;

	private byte[] binary;

	private static final TBinaryProtocol.Factory protoFactory = new TBinaryProtocol.Factory();

	private RpcBody() {
	}

	public RpcHead getHead() {
		return head;
	}

	public void setHead(RpcHead head) {
		this.head = head;
	}

	protected byte[] getBinary() {
		return binary;
	}

	protected void setBinary(byte[] binary) {
		this.binary = binary;
	}

	public static TProtocol getInProtocol(byte[] buf) {
		return protoFactory.getProtocol(new RpcBodyDecodeTransport(buf));
	}

	public static TProtocol getOutProtocol() {

		return protoFactory.getProtocol(new RpcBodyEndodeTransport());
	}

	/**
	 * The head gets an empty ExtendsMessage so makeToBinary can read its binary; the body bytes
	 * stay null until setBinary is called.
	 */
	public static RpcBody newEmpty() {
		RpcBody body = new RpcBody();
		RpcHead head = new RpcHead();
		head.setExts(new ExtendsMessage());
		body.setHead(head);
		return body;
	}

	public static RpcBody fromBuffer(ByteBuffer buffer) throws TException {
		// array() needs an array-backed buffer, and the emptiness check looks at the whole backing
		// array, not at the remaining bytes.
		byte[] buf = buffer.array();
		if (buf.length == 0) {
			throw new RuntimeException("buf is null");
		}
		RpcBody body = new RpcBody();
		RpcHead head = new RpcHead();

		// Reading starts at the head size, so the buffer must already be past the leading
		// total-length int that toBinary writes.
		int headSize = buffer.getInt();
		byte[] headBuffer = readBytes(buffer, headSize);
		head.setBinary(headBuffer);

		ByteBuffer headByteBuffer = ByteBuffer.wrap(headBuffer);
		int smnLength = headByteBuffer.get() & 0xFF;
		byte[] byteSmn = readBytes(headByteBuffer, smnLength);
		try {
			head.setServiceMethodName(new String(byteSmn, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			throw new TException(e1);
		}
		head.setType(headByteBuffer.get());
		head.setSeqid(headByteBuffer.getInt());

		int extsSize = headByteBuffer.getInt();
		ExtendsMessage extsMessage = new ExtendsMessage();
		// A zero or negative exts length leaves an empty ExtendsMessage.
		if (extsSize > 0) {
			byte[] extsBuffer = readBytes(headByteBuffer, extsSize);
			extsMessage.fromBytes(ByteBuffer.wrap(extsBuffer));
		}
		head.setExts(extsMessage);

		body.setHead(head);

		int bodySize = buffer.getInt();
		byte[] bodyBuffer = readBytes(buffer, bodySize);
		body.setBinary(bodyBuffer);
		return body;
	}

	private static byte[] readBytes(ByteBuffer buffer, int size) throws TException {
		// Negative sizes, and sizes beyond the remaining bytes, throw TException before any
		// allocation.
		if (size < 0 || size > buffer.remaining()) {
			throw new TException("Invalid length: " + size);
		}
		byte[] bytes = new byte[size];
		buffer.get(bytes);
		return bytes;
	}

	public ByteBuffer toBinary() throws TException {
		ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + this.head.getBinary().length + 4 + this.binary.length);
		// The leading int counts every byte after itself; a 10-byte head and a 20-byte body
		// allocate 42 bytes and write 38.
		int length = buffer.limit() - buffer.position() - 4;
		buffer.putInt(length);
		buffer.putInt(this.head.getBinary().length);
		buffer.put(this.head.getBinary());
		buffer.putInt(this.binary.length);
		buffer.put(this.binary);
		// Rewinding sets the position back to zero so the caller sees the whole frame.
		buffer.rewind();
		return buffer;
	}
}
