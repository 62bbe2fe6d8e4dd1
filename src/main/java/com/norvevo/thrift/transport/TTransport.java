package com.norvevo.thrift.transport;

/**
 * A source and sink of bytes under a protocol.
 */
public abstract class TTransport {

  public abstract boolean isOpen();

  public abstract void open() throws TTransportException;

  public abstract void close();

  public abstract int read(byte[] buf, int off, int len) throws TTransportException;

  public abstract void write(byte[] buf, int off, int len) throws TTransportException;

  /**
   * Reads exactly len bytes, or throws.
   */
  public int readAll(byte[] buf, int off, int len) throws TTransportException {
    int got = 0;
    while (got < len) {
      int ret = read(buf, off + got, len - got);
      if (ret <= 0) {
        throw new TTransportException("Cannot read. Remote side has closed. Tried to read " + len
            + " bytes, but only got " + got + " bytes.");
      }
      got += ret;
    }
    return got;
  }

  public void flush() throws TTransportException {
  }

  /**
   * The bytes a buffering transport holds; null where it holds none.
   */
  public byte[] getBuffer() {
    return null;
  }

  public int getBufferPosition() {
    return 0;
  }

  /**
   * The local end of the connection as ip:port; null where there is no socket.
   */
  public String getFromAddress() {
    return null;
  }
}
