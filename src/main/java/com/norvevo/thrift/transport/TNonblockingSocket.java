/*
 * Adapts a socket channel to the transport interface in non-blocking mode. A client made from host
 * and port connects through startConnect and finishConnect, while an accepted channel is wrapped
 * already connected. Reads and writes may move fewer bytes than asked, and the ByteBuffer forms
 * return the count so callers such as handleWrite and readByteBuffer can resume.
 */
package com.norvevo.thrift.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A socket over a non-blocking channel, driven by a selector.
 */
public class TNonblockingSocket extends TTransport {

  private final SocketChannel socketChannel_;
  private final InetSocketAddress socketAddress_;

  public TNonblockingSocket(String host, int port) throws IOException {
    this(SocketChannel.open(), new InetSocketAddress(host, port));
  }

  /**
   * Wraps a channel that is already connected, such as an accepted one.
   */
  public TNonblockingSocket(SocketChannel socketChannel) throws IOException {
    // No address is kept, so startConnect is only for sockets built from host and port.
    this(socketChannel, null);
  }

  private TNonblockingSocket(SocketChannel socketChannel, InetSocketAddress socketAddress) throws IOException {
    socketChannel_ = socketChannel;
    socketAddress_ = socketAddress;
    socketChannel_.configureBlocking(false);
    // Disabling Nagle's algorithm sends small frames at once instead of holding them to coalesce.
    socketChannel_.socket().setTcpNoDelay(true);
  }

  public SelectionKey registerSelector(Selector selector, int interests) throws IOException {
    return socketChannel_.register(selector, interests);
  }

  /**
   * Starts connecting; true when the connection was made at once.
   */
  public boolean startConnect() throws IOException {
    return socketChannel_.connect(socketAddress_);
  }

  public boolean finishConnect() throws IOException {
    return socketChannel_.finishConnect();
  }

  @Override
  public boolean isOpen() {
    // A channel still connecting is open but not connected, so this reports false until
    // finishConnect succeeds.
    return socketChannel_.isOpen() && socketChannel_.isConnected();
  }

  @Override
  public void open() throws TTransportException {
    throw new TTransportException("open() is not implemented for TNonblockingSocket: use startConnect()");
  }

  public int read(ByteBuffer buffer) throws IOException {
    // Returns 0 when no bytes are ready and -1 at end of stream.
    return socketChannel_.read(buffer);
  }

  @Override
  public int read(byte[] buf, int off, int len) throws TTransportException {
    try {
      return socketChannel_.read(ByteBuffer.wrap(buf, off, len));
    } catch (IOException e) {
      throw new TTransportException(e);
    }
  }

  public int write(ByteBuffer buffer) throws IOException {
    // May write only part of the buffer; the buffer's position shows how far it got.
    return socketChannel_.write(buffer);
  }

  @Override
  public void write(byte[] buf, int off, int len) throws TTransportException {
    try {
      socketChannel_.write(ByteBuffer.wrap(buf, off, len));
    } catch (IOException e) {
      throw new TTransportException(e);
    }
  }

  /**
   * Ends reading only: a selector then finds the channel readable at end of stream.
   */
  public void shutdownInput() {
    try {
      socketChannel_.shutdownInput();
    } catch (IOException e) {
      // the channel is closed already
    }
  }

  @Override
  public void close() {
    try {
      socketChannel_.close();
    } catch (IOException e) {
      // nothing left to release
    }
  }

  @Override
  public String getFromAddress() {
    try {
      InetSocketAddress local = (InetSocketAddress) socketChannel_.getLocalAddress();
      // Gives this side's own address and port, joined by a colon.
      return local.getAddress().getHostAddress() + ":" + local.getPort();
    } catch (IOException e) {
      return null;
    }
  }
}
