/*
 * Serves blocking clients one per worker thread. serve accepts connections in a loop and hands
 * each to the pool, where a worker wraps it with the transport factory and a binary protocol, asks
 * the event handler for a context, then alternates processContext and process until an exception
 * ends it. stop sets the flag and closes the listening transport, so the pending accept fails and
 * the loop exits, after which the pool is shut down.
 */
package com.norvevo.thrift.server;

import com.norvevo.thrift.protocol.TBinaryProtocol;
import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.transport.TServerTransport;
import com.norvevo.thrift.transport.TTransport;
import com.norvevo.thrift.transport.TTransportException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocking server: each client is served on a worker of the pool until its connection fails.
 */
public class TThreadPoolServer extends TServer {

  private static final Logger LOGGER = LoggerFactory.getLogger(TThreadPoolServer.class);

  public static class Args extends AbstractServerArgs<Args> {
    public int minWorkerThreads = 5;
    public int maxWorkerThreads = Integer.MAX_VALUE;

    public Args(TServerTransport transport) {
      super(transport);
    }

    public Args minWorkerThreads(int n) {
      minWorkerThreads = n;
      return this;
    }

    public Args maxWorkerThreads(int n) {
      maxWorkerThreads = n;
      return this;
    }
  }

  private final ExecutorService executorService_;
  private volatile boolean stopped_;

  public TThreadPoolServer(Args args) {
    super(args);
    // With a SynchronousQueue nothing is queued: each task goes to an idle worker or a new thread
    // up to maxWorkerThreads, and beyond that execute throws RejectedExecutionException; threads
    // above the minimum end after 60 idle seconds.
    executorService_ = new ThreadPoolExecutor(args.minWorkerThreads, args.maxWorkerThreads, 60, TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>());
  }

  @Override
  public void serve() {
    try {
      serverTransport_.listen();
    } catch (TTransportException e) {
      LOGGER.error("Error occurred during listening.", e);
      return;
    }
    stopped_ = false;
    while (!stopped_) {
      TTransport client = null;
      try {
        client = serverTransport_.accept();
        executorService_.execute(new WorkerProcess(client));
      } catch (TTransportException e) {
        // An accept failure caused by stop closing the transport is expected, so it is not logged.
        if (!stopped_) {
          LOGGER.warn("Transport error occurred during acceptance of message.", e);
        }
      } catch (RejectedExecutionException e) {
        LOGGER.warn("All worker threads are busy, a client is refused.");
        // The refused client is closed at once rather than left waiting.
        client.close();
      }
    }
    executorService_.shutdown();
  }

  @Override
  public void stop() {
    stopped_ = true;
    serverTransport_.close();
  }

  /**
   * Makes the client's connection, then processes it until the processor throws.
   */
  private class WorkerProcess implements Runnable {
    private final TTransport client_;

    private WorkerProcess(TTransport client) {
      client_ = client;
    }

    @Override
    public void run() {
      TTransport transport = transportFactory_.getTransport(client_);
      TProtocol proto = new TBinaryProtocol(transport);
      ServerContext context = eventHandler_.createContext(proto, proto);
      try {
        while (true) {
          eventHandler_.processContext(context, transport, transport);
          processorFactory_.getProcessor(client_).process(context.getRpcConnection());
        }
      } catch (Exception e) {
        LOGGER.debug("Client has gone: {}", e.getMessage());
      } finally {
        // The loop ends only by an exception, so this is where the handler releases the context.
        eventHandler_.deleteContext(context, proto, proto);
      }
    }
  }
}
