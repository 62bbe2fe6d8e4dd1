/*
 * Serves clients without blocking. startThreads makes the configured number of selector threads
 * and one accept thread, clears stopped_ and starts them all. The accept thread waits on its
 * selector for pending connections, accepts until none remain and queues each new socket on the
 * next selector thread in turn. Each selector thread registers its queued sockets for reads, tells
 * the event handler of each arriving message, runs the processor inline and writes queued replies.
 * stop sets the flag and wakes every selector so each loop sees it, and waitForShutdown joins the
 * threads.
 */
package com.norvevo.thrift.server;

import com.norvevo.thrift.protocol.TBinaryProtocol;
import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.transport.TNonblockingServerTransport;
import com.norvevo.thrift.transport.TNonblockingSocket;
import com.velrivel.rpc.tcp.NIORpcConnection;
import com.velrivel.rpc.tcp.RealRpcConnection;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Non-blocking server: one thread accepts clients and hands them round robin to the selector
 * threads, which read and write their connections.
 */
public class TThreadedSelectorServer extends AbstractNonblockingServer {

    public static class Args extends AbstractNonblockingServerArgs<Args> {
        /**
         * The accept thread picks a selector thread by a counter modulo this count, so it must be
         * at least 1.
         */
        public int selectorThreads = 2;

        public Args(TNonblockingServerTransport transport) {
            super(transport);
        }

        public Args selectorThreads(int i) {
            selectorThreads = i;
            return this;
        }
    }

    /**
     * Starts true and is cleared in startThreads just before the threads start, so no loop runs
     * before then; volatile because stop sets it from another thread.
     */
    private volatile boolean stopped_ = true;
    private final Args args;
    private final List<AbstractSelectThread> threads = new ArrayList<AbstractSelectThread>();

    public TThreadedSelectorServer(Args args) {
        super(args);
        this.args = args;
    }

    @Override
    protected boolean startThreads() {
        try {
            List<SelectorThread> selectorThreads = new ArrayList<SelectorThread>();
            for (int i = 0; i < args.selectorThreads; ++i) {
                selectorThreads.add(new SelectorThread());
            }
            threads.addAll(selectorThreads);
            // Made after the selector threads, so the list it is given is complete before it can
            // hand out a client.
            threads.add(new AcceptThread(selectorThreads));
            stopped_ = false;
            for (Thread thread : threads) {
                thread.start();
            }
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to start threads!", e);
            return false;
        }
    }

    @Override
    protected void waitForShutdown() {
        try {
            for (Thread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted while joining threads!", e);
        }
    }

    @Override
    public void stop() {
        stopped_ = true;
        for (AbstractSelectThread thread : threads) {
            thread.wakeupSelector();
        }
    }

    /**
     * Connections are read on their selector thread, so no frame is handed off.
     */
    @Override
    protected boolean requestInvoke(FrameBuffer frameBuffer) {
        return true;
    }

    protected class AcceptThread extends AbstractSelectThread {
        private final List<SelectorThread> selectorThreads;
        private int next;

        public AcceptThread(List<SelectorThread> selectorThreads) throws IOException {
            this.selectorThreads = selectorThreads;
            ((TNonblockingServerTransport) serverTransport_).registerSelector(selector);
            setName("TThreadedSelectorServer-Accept");
        }

        @Override
        public void run() {
            try {
                while (!stopped_) {
                    selector.select();
                    // Clearing the selected set lets the same key be reported again on the next
                    // select.
                    selector.selectedKeys().clear();
                    TNonblockingSocket client;
                    while ((client = (TNonblockingSocket) serverTransport_.accept()) != null) {
                        // With two selector threads, next values 0, 1, 2, 3 pick threads 0, 1, 0,
                        // 1.
                        selectorThreads.get(next++ % selectorThreads.size()).addAcceptedConnection(client);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("run() exiting due to uncaught error", e);
            }
        }

        @Override
        protected void handleError(SelectionKey key, Exception e, RealRpcConnection conn, String event) {
        }
    }

    /**
     * Registers the clients handed to it, then reads and writes them on its own thread.
     */
    protected class SelectorThread extends AbstractSelectThread {
        /**
         * Concurrent because the accept thread adds to it while this thread drains it.
         */
        private final ConcurrentLinkedQueue<TNonblockingSocket> acceptedQueue = new ConcurrentLinkedQueue<TNonblockingSocket>();

        public SelectorThread() throws IOException {
            setName("TThreadedSelectorServer-Selector");
        }

        public void addAcceptedConnection(TNonblockingSocket client) {
            acceptedQueue.add(client);
            // Wakes a blocked select so the new client is registered without waiting for traffic
            // on other connections.
            selector.wakeup();
        }

        @Override
        public void run() {
            try {
                while (!stopped_) {
                    selector.select();
                    Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
                    while (selectedKeys.hasNext()) {
                        SelectionKey key = selectedKeys.next();
                        // Removing the key keeps it from being handled again on the next pass.
                        selectedKeys.remove();
                        if (key.isValid() && key.isReadable()) {
                            handleRead(key);
                        }
                        // Checked again because handleRead may have cancelled the key through
                        // handleError.
                        if (key.isValid() && key.isWritable()) {
                            handleWrite(key);
                        }
                    }
                    TNonblockingSocket client;
                    while ((client = acceptedQueue.poll()) != null) {
                        // Registration happens here, on the thread that owns the selector, because
                        // registering from another thread blocks while a select is in progress.
                        registerAccepted(client);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("run() exiting due to uncaught error", e);
            }
        }

        /**
         * The event handler makes the connection; its key is registered for reads.
         */
        private void registerAccepted(TNonblockingSocket client) {
            TProtocol proto = new TBinaryProtocol(client);
            NIORpcConnection conn = (NIORpcConnection) eventHandler_.createContext(proto, proto).getRpcConnection();
            try {
                SelectionKey key = client.registerSelector(selector, SelectionKey.OP_READ);
                conn.setSelector(selector);
                conn.setSelectionKey(key);
                // Storing the key on the connection and the connection on the key lets handleRead,
                // handleWrite and the connection reach each other.
                key.attach(conn);
            } catch (IOException e) {
                LOGGER.error("Failed to register accepted connection to selector!", e);
                // The context passed here is a lambda returning the connection, as the created
                // context was not kept.
                eventHandler_.deleteContext(() -> conn, proto, proto);
            }
        }

        /**
         * The event handler sees each message that arrives, before the processor reads it.
         */
        @Override
        protected void handleRead(SelectionKey key) {
            RealRpcConnection conn = (RealRpcConnection) key.attachment();
            eventHandler_.processContext(() -> conn, conn.getProto().getTransport(), conn.getProto().getTransport());
            super.handleRead(key);
        }

        @Override
        protected void handleError(SelectionKey key, Exception e, RealRpcConnection conn, String event) {
            // Cancelling the key stops the selector reporting this connection before its context
            // is deleted.
            key.cancel();
            LOGGER.debug("Client has gone on " + event + ". " + e.getLocalizedMessage());
            eventHandler_.deleteContext(() -> conn, conn.getProto(), conn.getProto());
        }
    }
}
