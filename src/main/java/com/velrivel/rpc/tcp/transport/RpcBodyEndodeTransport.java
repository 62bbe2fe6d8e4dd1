/*
 * An in-memory sink for encoding a body. Writes append to a growing byte buffer, and getBuffer
 * copies out everything written so far. It always reports itself open, open and close do nothing,
 * and reads are refused with a RuntimeException.
 */
package com.velrivel.rpc.tcp.transport;

import com.norvevo.thrift.transport.TTransport;
import com.norvevo.thrift.transport.TTransportException;

import java.io.ByteArrayOutputStream;

/**
 * Write-only transport that collects an encoded body; getBuffer returns exactly the bytes written.
 * Reads throw.
 */
public class RpcBodyEndodeTransport extends TTransport{

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public void open() throws TTransportException {
	}

	@Override
	public void close() {
	}

	@Override
	public int read(byte[] buf, int off, int len) throws TTransportException {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void write(byte[] buf, int off, int len) throws TTransportException {
		buffer.write(buf, off, len);
	}

	@Override
	public byte[] getBuffer() {
		return buffer.toByteArray();
	}

}
