/*
 * Listens for TCP connections on a port. The constructor creates, configures and binds the server
 * socket, so listen has nothing left to do. Each accept blocks until a client connects, then wraps
 * that client as a TSocket whose streams are already open.
 */
package com.norvevo.thrift.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * A blocking server socket, bound when it is made.
 */
public class TServerSocket extends TServerTransport {

  private final ServerSocket serverSocket_;

  public TServerSocket(int port) throws TTransportException {
    try {
      serverSocket_ = new ServerSocket();
      // Address reuse only takes effect when it is set before bind.
      serverSocket_.setReuseAddress(true);
      serverSocket_.bind(new InetSocketAddress(port));
    } catch (IOException e) {
      throw new TTransportException("Could not create ServerSocket on port " + port + ".", e);
    }
  }

  @Override
  public void listen() {
  }

  @Override
  public TSocket accept() throws TTransportException {
    try {
      return new TSocket(serverSocket_.accept());
    } catch (IOException e) {
      throw new TTransportException(e);
    }
  }

  @Override
  public void close() {
    try {
      serverSocket_.close();
    } catch (IOException e) {
      // nothing left to release
    }
  }
}
