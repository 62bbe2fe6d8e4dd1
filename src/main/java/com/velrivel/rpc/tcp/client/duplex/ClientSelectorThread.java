/*
 * Runs the client side of a nonblocking RPC transport on the Thrift nonblocking server base.
 * Callers hand connections to addClient, which queues each one on a selector thread picked
 * round-robin and wakes that thread's selector. Each selector thread loops over select and then
 * processClientConnections. Queued connections are registered for OP_CONNECT on that thread,
 * finished connects switch to OP_READ, and read and write readiness go to handleRead and
 * handleWrite. The volatile stopped_ flag is shared by every thread; startThreads must run before
 * addClient, and stop followed by waitForShutdown ends the loops and drains the worker pool.
 */
package com.velrivel.rpc.tcp.client.duplex;

import com.norvevo.thrift.TException;
import com.norvevo.thrift.server.AbstractNonblockingServer;
import com.norvevo.thrift.server.TThreadedSelectorServer;
import com.norvevo.thrift.transport.TNonblockingServerTransport;
import com.norvevo.thrift.transport.TNonblockingSocket;
import com.velrivel.rpc.tcp.NIORpcConnection;
import com.velrivel.rpc.tcp.RealRpcConnection;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSelectorThread extends AbstractNonblockingServer {
    /**
     * Chained settings checked by validate; each setter returns this. Defaults are two selector
     * threads, five workers, a 60-second stop timeout and no supplied executor.
     */
    public static class Args extends AbstractNonblockingServer.AbstractNonblockingServerArgs<Args> {
        public enum AcceptPolicy {
            FAIR_ACCEPT,
            FAST_ACCEPT
        }
        public int selectorThreads = 2;
        private int workerThreads = 5;
        private int stopTimeoutVal = 60;
        private TimeUnit stopTimeoutUnit = TimeUnit.SECONDS;
        private ExecutorService executorService = null;
        private int acceptQueueSizePerThread = 4;
        private AcceptPolicy acceptPolicy = AcceptPolicy.FAST_ACCEPT;

        public Args(TNonblockingServerTransport transport) {
            super(transport);
        }

        public Args selectorThreads(int i) {
            selectorThreads = i;
            return this;
        }

        public int getSelectorThreads() {
            return selectorThreads;
        }

        public Args workerThreads(int i) {
            workerThreads = i;
            return this;
        }

        public int getWorkerThreads() {
            return workerThreads;
        }

        public int getStopTimeoutVal() {
            return stopTimeoutVal;
        }

        public Args stopTimeoutVal(int stopTimeoutVal) {
            this.stopTimeoutVal = stopTimeoutVal;
            return this;
        }

        public TimeUnit getStopTimeoutUnit() {
            return stopTimeoutUnit;
        }

        public Args stopTimeoutUnit(TimeUnit stopTimeoutUnit) {
            this.stopTimeoutUnit = stopTimeoutUnit;
            return this;
        }

        public ExecutorService getExecutorService() {
            return executorService;
        }

        public Args executorService(ExecutorService executorService) {
            this.executorService = executorService;
            return this;
        }

        public int getAcceptQueueSizePerThread() {
            return acceptQueueSizePerThread;
        }

        public Args acceptQueueSizePerThread(int acceptQueueSizePerThread) {
            this.acceptQueueSizePerThread = acceptQueueSizePerThread;
            return this;
        }

        public AcceptPolicy getAcceptPolicy() {
            return acceptPolicy;
        }

        public Args acceptPolicy(AcceptPolicy acceptPolicy) {
            this.acceptPolicy = acceptPolicy;
            return this;
        }

        /**
         * Zero workerThreads passes, and createDefaultExecutor then leaves invoker null.
         * Non-positive selector thread counts and queue sizes, and negative worker counts, throw
         * IllegalArgumentException.
         */
        public void validate() {
            if (selectorThreads <= 0) {
                throw new IllegalArgumentException("selectorThreads must be positive.");
            }
            if (workerThreads < 0) {
                throw new IllegalArgumentException("workerThreads must be non-negative.");
            }
            if (acceptQueueSizePerThread <= 0) {
                throw new IllegalArgumentException("acceptQueueSizePerThread must be positive.");
            }
        }
    }
    private static final Logger logger = LoggerFactory.getLogger(TThreadedSelectorServer.class);
    /**
     * Starts true and is cleared in startThreads just before the threads start. It is volatile
     * because stop writes it on one thread while every selector loop reads it.
     */
    private volatile boolean stopped_ = true;
    private SelectorThreadLoadBalancer loadBalancer;
    private final Set<SelectorThread> selectorThreads = new HashSet<SelectorThread>();
    /**
     * Either the supplied executor, a fixed pool of workerThreads threads, or null when there is
     * neither; gracefullyShutdownInvokerPool shuts it down.
     */
    private final ExecutorService invoker;
    private final Args args;
    /**
     * Runs disconnection callbacks off the selector thread, so a slow callback does not hold up
     * select. The cached pool reuses idle threads and adds more as needed.
     */
    private final ExecutorService evtInvoker = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("ClientSelectorThread-Event");
            return t;
        }
    });
    public ClientSelectorThread(Args args) {
        super(args);
        // validate throws before any pool is created, so a bad Args leaves no threads behind.
        args.validate();
        invoker = args.executorService == null ? createDefaultExecutor(args) : args.executorService;
        this.args = args;
    }

    /**
     * loadBalancer is set only by startThreads, so calling this earlier throws a
     * NullPointerException. The selector is returned at once, but the connection is registered
     * with it later, on that selector thread.
     */
    public Selector addClient(RealRpcConnection client) throws InterruptedException {
        return loadBalancer.nextThread().addClientConnection(client);
    }

    @Override
    public boolean startThreads() {
        try {
            // Creates exactly one SelectorThread. The load balancer takes a copy of the set, so
            // threads added after this point would never be picked.
            for (int i = 0; i < 1; ++i) {
                selectorThreads.add(new SelectorThread());
            }
            loadBalancer = createSelectorThreadLoadBalancer(selectorThreads);
            // Cleared before the threads start; otherwise run would see stopped_ as true and exit
            // at once.
            stopped_ = false;
            for (SelectorThread thread : selectorThreads) {
                thread.start();
            }
            return true;
        } catch (IOException e) {
            logger.error("Failed to start threads!", e);
            return false;
        }
    }

    /**
     * No listening socket is opened, and connections come in only through addClient, so both
     * listening hooks do nothing.
     */
    @Override
    protected boolean startListening() {
        return true;
    }

    @Override
    protected void stopListening() {
    }

    @Override
    protected void waitForShutdown() {
        // Blocks until every selector thread has ended, then shuts down the invoker pool. An
        // interrupt while joining is logged and the pool is still shut down.
        try {
            joinThreads();
        } catch (InterruptedException e) {
            logger.error("Interrupted while joining threads!", e);
        }
        gracefullyShutdownInvokerPool();
    }

    protected void joinThreads() throws InterruptedException {
        for (SelectorThread thread : selectorThreads) {
            thread.join();
        }
    }

    @Override
    public void stop() {
        // Setting the flag alone is not enough, because a thread blocked in select would never
        // check it again. wakeupSelector makes select return, so the loop sees stopped_.
        stopped_ = true;
        if (this.selectorThreads != null) {
            for (SelectorThread thread : this.selectorThreads) {
                if (thread != null) {
                    thread.wakeupSelector();
                }
            }
        }
    }

    protected void gracefullyShutdownInvokerPool() {
        // With zero worker threads and no executor there is no pool to shut down.
        if (invoker == null) {
            return;
        }
        // shutdown refuses new tasks, and the code then waits up to stopTimeoutVal in
        // stopTimeoutUnit. It returns after one uninterrupted wait even if the pool has not
        // terminated.
        invoker.shutdown();
        long timeoutMS = args.stopTimeoutUnit.toMillis(args.stopTimeoutVal);
        long now = System.currentTimeMillis();
        while (timeoutMS >= 0) {
            try {
                invoker.awaitTermination(timeoutMS, TimeUnit.MILLISECONDS);
                break;
            } catch (InterruptedException ix) {
                long newnow = System.currentTimeMillis();
                timeoutMS -= (newnow - now);
                now = newnow;
            }
        }
    }

    @Override
    protected boolean requestInvoke(FrameBuffer frameBuffer) {
        // Frame buffers are never dispatched through this path; the hook reports success and does
        // nothing.
        return true;
    }

    protected static ExecutorService createDefaultExecutor(Args options) {
        // Zero worker threads gives null rather than an empty pool, and
        // gracefullyShutdownInvokerPool checks for that null.
        return (options.workerThreads > 0) ? Executors.newFixedThreadPool(options.workerThreads) : null;
    }

    /**
     * A single selector loop. Other threads only add to clientQueue and wake the selector, while
     * all channel registration and key handling happen on this thread.
     */
    protected class SelectorThread extends AbstractNonblockingServer.AbstractSelectThread {
        private final BlockingQueue<RealRpcConnection> clientQueue;
        public SelectorThread() throws IOException {
            // The no-argument form uses an unbounded queue, so put in addClientConnection does not
            // block on capacity.
            this(new LinkedBlockingQueue<RealRpcConnection>());
            setName("ClientSelectorThread");
        }

        public SelectorThread(final BlockingQueue<RealRpcConnection> clientQueue) throws IOException {
            super();
            this.clientQueue = clientQueue;
            setName("ClientSelectorThread");
        }

        /**
         * Registering a channel while another thread is blocked in select on the same selector can
         * block, so the connection is queued and the selector woken. The loop registers it after
         * select returns.
         */
        public Selector addClientConnection(RealRpcConnection client) throws InterruptedException {
            try {
                clientQueue.put(client);
            } catch (InterruptedException e) {
                logger.warn("Interrupted while adding accepted connection!", e);
                throw e;
            }
            selector.wakeup();
            return selector;
        }

        @Override
        public void run() {
            try {
                // Each pass handles ready keys first and then registers newly queued connections.
                // When the loop ends, every key is cancelled so no channel stays registered with
                // this selector.
                while (!stopped_) {
                    select();
                    processClientConnections();
                }
                for (SelectionKey selectionKey : selector.keys()) {
                    selectionKey.cancel();
                }
            } catch (Throwable t) {
                logger.error("run() exiting due to uncaught error", t);
            } finally {
                stop();
            }
        }

        private void select() {
            try {
                LOGGER.debug("select....");
                // Blocks until a key is ready or wakeup is called. A wakeup from
                // addClientConnection or stop can return with no selected keys.
                selector.select();
                Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
                while (!stopped_ && selectedKeys.hasNext()) {
                    SelectionKey key = selectedKeys.next();
                    // Taken out of the selected set so the same readiness is not handled again
                    // after the next select.
                    selectedKeys.remove();
                    if (!key.isValid()) {
                        LOGGER.debug("valid");
                        key.cancel();
                        continue;
                    }
                    // A pending connect is ready. If the channel opens, the connection records its
                    // selector and key, and interest moves to OP_READ so the key stops reporting
                    // connect readiness.
                    if (key.isConnectable()) {
                        NIORpcConnection conn = (NIORpcConnection) key.attachment();
                        try {
                            ((TNonblockingSocket) conn.getProto().getTransport()).finishConnect();
                            if (conn.getProto().getTransport().isOpen()) {
                                conn.setSelector(selector);
                                conn.setSelectionKey(key);
                                key.interestOps(SelectionKey.OP_READ);
                            }
                        } catch (Exception e) {
                            // On any failure the key is cancelled and the connection closed, yet
                            // the finally block still notifies any waiters on the connection.
                            key.cancel();
                            conn.close();
                            logger.error("finish client connection. ", e);
                        } finally {
                            // wake up whoever is waiting for the connection to complete
                            synchronized (conn) {
                                conn.notifyAll();
                                logger.debug("notify ....");
                            }
                        }
                    } else if (key.isReadable()) {
                        LOGGER.debug("read.....");
                        handleRead(key);
                    } else if (key.isWritable()) {
                        LOGGER.debug("write.....");
                        handleWrite(key);
                    } else {
                        logger.error("Unexpected state in select! " + key.interestOps());
                    }
                }
            } catch (Exception e) {
                logger.error("Got an Exception while selecting!", e);
            }
        }

        private void processClientConnections() {
            while (!stopped_) {
                // poll does not block, so only what is already queued is drained before returning
                // to select. Draining also stops early once stopped_ is set.
                RealRpcConnection client = clientQueue.poll();
                if (client == null) {
                    break;
                }
                connectServer(client);
            }
        }

        private void connectServer(RealRpcConnection client) {
            SelectionKey key = null;
            try {
                // Registers for OP_CONNECT before starting the connect, then attaches the
                // connection so the connect branch in select can find it. No select on this
                // selector runs until this method returns, so the attachment is in place in time.
                key = ((TNonblockingSocket) client.getProto().getTransport()).registerSelector(selector, SelectionKey.OP_CONNECT);
                ((TNonblockingSocket) client.getProto().getTransport()).startConnect();
                key.attach(client);
            } catch (IOException e) {
                // A failed registration or connect closes the connection; the key is cancelled
                // only if registration got that far.
                logger.error("Failed to register accepted connection to selector!", e);
                client.close();
                if (key != null) {
                    key.cancel();
                }
            }

        }

        @Override
        protected void handleError(final SelectionKey key, Exception e, RealRpcConnection conn, String event) {
            // Treats any failure as the server closing the connection: the key is cancelled and
            // the connection destroyed, then any disconnection event runs on evtInvoker. A
            // TException is logged by its message only, and other exceptions with a stack trace.
            key.cancel();
            if (e instanceof TException) {
                LOGGER.error("Server has closed on " + event + ". " + e.getLocalizedMessage());
            } else {
                LOGGER.error("Server has closed on " + event + ". ", e);
            }
            conn.destroy();
            if (conn.getDisconnectionEvent() != null) {
                EventAction ea = new EventAction(conn.getDisconnectionEvent(), conn);
                evtInvoker.execute(ea);
            }
        }
    }

    protected SelectorThreadLoadBalancer createSelectorThreadLoadBalancer(Collection<? extends SelectorThread> threads) {
        return new SelectorThreadLoadBalancer(threads);
    }

    /**
     * Hands out selector threads round-robin over a fixed copy and rejects an empty collection.
     * With threads A and B, calls return A, B, A and so on; with the single thread from
     * startThreads, it always returns that thread.
     */
    protected class SelectorThreadLoadBalancer {
        private final Collection<? extends SelectorThread> threads;
        private Iterator<? extends SelectorThread> nextThreadIterator;
        public <T extends SelectorThread> SelectorThreadLoadBalancer(Collection<T> threads) {
            if (threads.isEmpty()) {
                throw new IllegalArgumentException("At least one selector thread is required");
            }
            // Copied so that later changes to the caller's collection do not change the rotation.
            this.threads = Collections.unmodifiableList(new ArrayList<T>(threads));
            nextThreadIterator = this.threads.iterator();
        }

        public SelectorThread nextThread() {
            // An exhausted iterator is replaced by a fresh one, which wraps the rotation back to
            // the first thread.
            if (!nextThreadIterator.hasNext()) {
                nextThreadIterator = threads.iterator();
            }
            return nextThreadIterator.next();
        }
    }
}
