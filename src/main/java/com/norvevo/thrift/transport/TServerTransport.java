package com.norvevo.thrift.transport;

/**
 * The listening end of a server.
 */
public abstract class TServerTransport {

  public abstract void listen() throws TTransportException;

  public abstract TTransport accept() throws TTransportException;

  public abstract void close();
}
