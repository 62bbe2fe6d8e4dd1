/*
 * Holds the pieces every server shares: the listening transport, the processor factory, the
 * transport factory and the event handler. Subclasses are built from an Args object whose setters
 * return the subclass type, so calls chain, and they implement serve. The event handler is not
 * part of Args and is set afterwards through setServerEventHandler.
 */
package com.norvevo.thrift.server;

import com.norvevo.thrift.TProcessor;
import com.norvevo.thrift.TProcessorFactory;
import com.norvevo.thrift.transport.TServerTransport;
import com.norvevo.thrift.transport.TTransportFactory;

/**
 * A server: a listening transport, the processor for its connections and the handler told of each
 * connection.
 */
public abstract class TServer {

  public static abstract class AbstractServerArgs<T extends AbstractServerArgs<T>> {
    final TServerTransport serverTransport;
    TProcessorFactory processorFactory;
    /**
     * Used unless transportFactory is called; processorFactory has no default and stays null until
     * processor is called.
     */
    TTransportFactory transportFactory = new TTransportFactory();

    public AbstractServerArgs(TServerTransport transport) {
      serverTransport = transport;
    }

    @SuppressWarnings("unchecked")
    public T processor(TProcessor processor) {
      this.processorFactory = new TProcessorFactory(processor);
      return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T transportFactory(TTransportFactory factory) {
      this.transportFactory = factory;
      return (T) this;
    }
  }

  protected TProcessorFactory processorFactory_;
  protected TServerTransport serverTransport_;
  protected TTransportFactory transportFactory_;
  protected TServerEventHandler eventHandler_;

  protected TServer(AbstractServerArgs<?> args) {
    processorFactory_ = args.processorFactory;
    serverTransport_ = args.serverTransport;
    transportFactory_ = args.transportFactory;
  }

  /**
   * Serves until stopped.
   */
  public abstract void serve();

  /**
   * Does nothing here; subclasses override it to end serve.
   */
  public void stop() {
  }

  public void setServerEventHandler(TServerEventHandler eventHandler) {
    eventHandler_ = eventHandler;
  }
}
