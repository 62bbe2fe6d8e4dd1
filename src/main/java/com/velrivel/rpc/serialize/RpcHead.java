/*
 * Holds an RPC head's fields and packs them into the layout that RpcBody.fromBuffer parses.
 * makeToBinary caches the result in binary, which RpcBody.toBinary reads, so it must run after the
 * last change.
 */
package com.velrivel.rpc.serialize;

import java.nio.ByteBuffer;

public class RpcHead {

	/**
	 * 协议名称
	 */
	private String serviceMethodName = "";
	/**
	 * 类型：待定
	 */
	private byte type;

	private int seqid;
	/**
	 * 扩展数据 开头1个字节表示长度 0x00表示空
	 */
	private ExtendsMessage exts;

	private byte[] binary;

	public ExtendsMessage getExts() {
		return exts;
	}

	public void setExts(ExtendsMessage exts) {
		this.exts = exts;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public int getSeqid() {
		return seqid;
	}

	public RpcHead setSeqid(int seqid) {
		this.seqid = seqid;
		return this;
	}

	public String getServiceMethodName() {
		return serviceMethodName;
	}

	public void setServiceMethodName(String serviceMethodName) {
		this.serviceMethodName = serviceMethodName;
	}

	protected byte[] getBinary() {
		return binary;
	}

	protected void setBinary(byte[] binary) {
		this.binary = binary;
	}

	@Override
	public String toString() {
		return "RpcHead [serviceMethodName=" + serviceMethodName + ", type=" + type + ", seqid=" + seqid + ", exts="
				+ exts + "]";
	}

	/**
	 * Layout is a name length byte, the UTF-8 name, a type byte, the seqid int, the exts length
	 * int and the exts bytes; name "ab" with no exts gives 1+2+1+4+4 = 12 bytes.
	 */
	public byte[] makeToBinary() throws Exception {
		byte[] smn = serviceMethodName.getBytes("UTF-8");
		// exts must be non-null; its binary stays null until one of its setters runs, and is then
		// written with length zero.
		byte[] extsBin = exts.getBinary();
		int extsBinLength = 0;
		if (extsBin != null) {
			extsBinLength = extsBin.length;
		}
		ByteBuffer buffer = ByteBuffer.allocate(1 + smn.length + 1 + 4 + 4 + extsBinLength);
		// Names of up to 255 UTF-8 bytes fit this byte, which the reader treats as unsigned.
		buffer.put((byte) (smn.length));

		buffer.put(smn);

		buffer.put(type);

		buffer.putInt(seqid);

		buffer.putInt(extsBinLength);
		if (extsBinLength > 0) {
			buffer.put(extsBin);
		}
		byte[] headBin = buffer.array();
		binary = headBin;
		return headBin;
	}

}
