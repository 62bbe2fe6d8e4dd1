package com.velrivel.rpc.tcp.transport;

import com.norvevo.thrift.transport.TTransport;
import com.norvevo.thrift.transport.TTransportException;

import java.io.ByteArrayOutputStream;

/**
 * Wraps a socket transport: writes are buffered and go out whole on flush; everything else goes
 * to the wrapped transport.
 */
public class BufferIOStreamTransport extends TTransport {

	private final TTransport transport;
	private final ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();

	public BufferIOStreamTransport(TTransport transport) {
		this.transport = transport;
	}

	@Override
	public boolean isOpen() {
		return transport.isOpen();
	}

	@Override
	public void open() throws TTransportException {
		transport.open();
	}

	@Override
	public void close() {
		transport.close();
	}

	@Override
	public int read(byte[] buf, int off, int len) throws TTransportException {
		return transport.read(buf, off, len);
	}

	@Override
	public void write(byte[] buf, int off, int len) throws TTransportException {
		writeBuffer.write(buf, off, len);
	}

	@Override
	public void flush() throws TTransportException {
		byte[] data = writeBuffer.toByteArray();
		writeBuffer.reset();
		transport.write(data, 0, data.length);
		transport.flush();
	}

	/**
	 * Drops what is buffered, after a failed write.
	 */
	public void reset() {
		writeBuffer.reset();
	}

	@Override
	public String getFromAddress() {
		return transport.getFromAddress();
	}
}
