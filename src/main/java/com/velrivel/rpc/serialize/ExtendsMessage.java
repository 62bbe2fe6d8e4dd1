/*
 * Holds three optional strings together with their packed byte form. Each setter ignores null,
 * trims the value and rebuilds binary. fromBytes parses the same layout back into the strings but
 * leaves binary as it was. RpcHead reads binary when it encodes a head.
 */
package com.velrivel.rpc.serialize;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

// 扩展数据 开头1个字节表示长度 0x00表示空
public class ExtendsMessage {

	private String fromService;
	private String toService;
	private String fromAddress;

	private byte[] binary;

	public String getFromService() {
		return fromService;
	}

	public void setFromService(String fromService) {
		// A null argument keeps the previous value and does not rebuild binary.
		if (fromService != null) {
			this.fromService = fromService.trim();
			toBytes();
		}
	}

	public String getToService() {
		return toService;
	}

	public void setToService(String toService) {
		if (toService != null) {
			this.toService = toService.trim();
			toBytes();
		}
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		if (fromAddress != null) {
			this.fromAddress = fromAddress.trim();
			toBytes();
		}
	}

	protected byte[] getBinary() {
		return binary;
	}

	protected void setBinary(byte[] binary) {
		this.binary = binary;
	}

	/**
	 * The layout is a length byte followed by UTF-8 bytes for fromService, toService and
	 * fromAddress in turn; for example, "ab", unset, "x" gives 02 61 62 00 01 78, six bytes in
	 * all.
	 */
	private void toBytes() {
		byte[] fsb = new byte[0];
		byte[] tsb = new byte[0];
		byte[] fab = new byte[0];
		try {
			if (fromService != null && !fromService.equals("")) {
				fsb = fromService.getBytes("UTF-8");
			}
			if (toService != null && !toService.equals("")) {
				tsb = toService.getBytes("UTF-8");
			}
			if (fromAddress != null && !fromAddress.equals("")) {
				fab = fromAddress.getBytes("UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		ByteBuffer buffer = ByteBuffer.allocate(1 + fsb.length + 1 + tsb.length + 1 + fab.length);
		// The cast keeps only the low 8 bits, so each part must be at most 255 UTF-8 bytes to read
		// back intact.
		buffer.put((byte) (fsb.length));
		buffer.put(fsb);
		buffer.put((byte) (tsb.length));
		buffer.put(tsb);
		buffer.put((byte) (fab.length));
		buffer.put(fab);

		binary = buffer.array();
	}

	public void fromBytes(ByteBuffer buffer) {
		// Each length byte is unsigned, so names of up to 255 bytes come back whole.
		int size = 0;
		try {
			size = buffer.get() & 0xFF;
			// A zero length leaves the field unchanged rather than emptying it, and a buffer that
			// is too short throws BufferUnderflowException.
			if (size > 0) {
				byte[] fsb = new byte[size];
				buffer.get(fsb);
				fromService = new String(fsb, "UTF-8");
			}

			size = buffer.get() & 0xFF;
			if (size > 0) {
				byte[] tsb = new byte[size];
				buffer.get(tsb);
				toService = new String(tsb, "UTF-8");
			}

			size = buffer.get() & 0xFF;
			if (size > 0) {
				byte[] fab = new byte[size];
				buffer.get(fab);
				fromAddress = new String(fab, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "ExtendsMessage [fromService=" + fromService + ", toService=" + toService + ", fromAddress="
				+ fromAddress + "]";
	}

}
