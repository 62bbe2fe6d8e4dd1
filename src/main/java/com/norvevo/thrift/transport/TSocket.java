/*
 * Exposes one TCP connection as a byte transport. A TSocket is built either from a host and port,
 * connecting when open is called, or from a socket that is already connected, as accept returns.
 * Both paths end in openStreams, which sets the streams that read, write and flush use. Socket
 * failures are rethrown as TTransportException, and end of stream on read is reported the same
 * way.
 */
package com.norvevo.thrift.transport;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A blocking socket.
 */
public class TSocket extends TTransport {

  private Socket socket_;
  private final String host_;
  private final int port_;
  private InputStream inputStream_;
  private OutputStream outputStream_;

  public TSocket(String host, int port) {
    host_ = host;
    port_ = port;
  }

  /**
   * Wraps a socket that is already connected, such as an accepted one.
   */
  public TSocket(Socket socket) throws TTransportException {
    socket_ = socket;
    host_ = socket.getInetAddress().getHostAddress();
    port_ = socket.getPort();
    // Streams are opened here because an accepted socket never goes through open.
    openStreams();
  }

  private void openStreams() throws TTransportException {
    try {
      // Turns off Nagle's algorithm, so small writes are sent at once rather than held back to be
      // combined.
      socket_.setTcpNoDelay(true);
      inputStream_ = new BufferedInputStream(socket_.getInputStream());
      outputStream_ = socket_.getOutputStream();
    } catch (IOException e) {
      // Closes the socket before rethrowing, so a half-set-up connection does not stay open.
      close();
      throw new TTransportException(e);
    }
  }

  @Override
  public boolean isOpen() {
    // Returns false before the first open on a host/port TSocket, because the socket is still
    // null.
    return socket_ != null && socket_.isConnected() && !socket_.isClosed();
  }

  @Override
  public void open() throws TTransportException {
    if (isOpen()) {
      throw new TTransportException("Socket already connected.");
    }
    try {
      // A new Socket is made on each open, because a closed java.net.Socket cannot connect again.
      socket_ = new Socket();
      socket_.connect(new InetSocketAddress(host_, port_));
    } catch (IOException e) {
      close();
      throw new TTransportException(e);
    }
    openStreams();
  }

  @Override
  public void close() {
    if (socket_ != null) {
      try {
        socket_.close();
      } catch (IOException e) {
        // nothing left to release
      }
    }
  }

  @Override
  public int read(byte[] buf, int off, int len) throws TTransportException {
    int ret;
    try {
      ret = inputStream_.read(buf, off, len);
    } catch (IOException e) {
      throw new TTransportException(e);
    }
    // The stream returns -1 once the peer has closed. That is reported as an exception, so readAll
    // in TTransport never loops on it.
    if (ret < 0) {
      throw new TTransportException("End of stream");
    }
    return ret;
  }

  @Override
  public void write(byte[] buf, int off, int len) throws TTransportException {
    try {
      outputStream_.write(buf, off, len);
    } catch (IOException e) {
      throw new TTransportException(e);
    }
  }

  @Override
  public void flush() throws TTransportException {
    try {
      outputStream_.flush();
    } catch (IOException e) {
      throw new TTransportException(e);
    }
  }

  @Override
  public String getFromAddress() {
    return socket_.getLocalAddress().getHostAddress() + ":" + socket_.getLocalPort();
  }
}
