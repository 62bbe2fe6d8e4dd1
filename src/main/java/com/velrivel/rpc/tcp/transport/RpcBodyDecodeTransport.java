/*
 * Read-only transport that serves bytes from a fixed array, letting a protocol decode an RPC body
 * from memory. It is always open, rejects writes and reports its read position.
 */
package com.velrivel.rpc.tcp.transport;

import com.norvevo.thrift.transport.TTransport;
import com.norvevo.thrift.transport.TTransportException;

import java.nio.ByteBuffer;

public class RpcBodyDecodeTransport extends TTransport{

	 private final ByteBuffer buffer;

	 public RpcBodyDecodeTransport(byte[] buf) {
	        buffer = ByteBuffer.wrap(buf);
	 }
	 
	@Override
	public boolean isOpen() {
        return true;
	}

	@Override
	public void open() throws TTransportException {
	}

	@Override
	public void close() {
        buffer.clear();
	}

	@Override
	public int read(byte[] buf, int off, int len) throws TTransportException {
        int begin = buffer.position();
        // ByteBuffer.get throws BufferUnderflowException when fewer than len bytes remain, so a
        // read either returns len or fails and never returns a short count.
        buffer.get(buf, off, len);
        return buffer.position() - begin;
	}

	@Override
	public void write(byte[] buf, int off, int len) throws TTransportException {
		throw new RuntimeException("Not supported");
	}
	
	@Override
	public int getBufferPosition() {
        return buffer.position();
    }

}
