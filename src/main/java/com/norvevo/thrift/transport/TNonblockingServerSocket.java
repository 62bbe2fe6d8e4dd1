/*
 * Wraps a server channel that is bound and set non-blocking in the constructor, so listen has
 * nothing left to do. A selector registered through registerSelector reports pending connections,
 * and accept then takes them one at a time, returning null when none is waiting.
 */
package com.norvevo.thrift.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * A non-blocking server socket, bound when it is made; accepts are signalled to a selector.
 */
public class TNonblockingServerSocket extends TNonblockingServerTransport {

  private final ServerSocketChannel serverSocketChannel_;

  public TNonblockingServerSocket(int port) throws TTransportException {
    try {
      serverSocketChannel_ = ServerSocketChannel.open();
      serverSocketChannel_.configureBlocking(false);
      // Address reuse is set before bind, since the option only affects a later bind.
      serverSocketChannel_.socket().setReuseAddress(true);
      serverSocketChannel_.bind(new InetSocketAddress(port));
    } catch (IOException e) {
      throw new TTransportException("Could not create ServerSocket on port " + port + ".", e);
    }
  }

  @Override
  public void listen() {
  }

  /**
   * The socket of one waiting client, or null when none waits.
   */
  @Override
  public TNonblockingSocket accept() throws TTransportException {
    try {
      SocketChannel socketChannel = serverSocketChannel_.accept();
      // A non-blocking channel returns null when no client waits, which ends the accept thread's
      // draining loop.
      return socketChannel == null ? null : new TNonblockingSocket(socketChannel);
    } catch (IOException e) {
      throw new TTransportException(e);
    }
  }

  @Override
  public void registerSelector(Selector selector) {
    try {
      serverSocketChannel_.register(selector, SelectionKey.OP_ACCEPT);
    } catch (ClosedChannelException e) {
      // The closed-channel error is rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void close() {
    try {
      serverSocketChannel_.close();
    } catch (IOException e) {
      // nothing left to release
    }
  }
}
