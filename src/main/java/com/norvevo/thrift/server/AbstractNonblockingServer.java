/*
 * Runs a selector-driven RPC server in which serve starts the subclass's threads, listens on the
 * server transport, blocks until shutdown and then closes the transport. Each select thread opens
 * its own selector, and every registered key carries its NIORpcConnection. On a readable key the
 * connection is handed to the processor. On a writable key the connection's queued output buffers
 * are written out one at a time. Read and write failures go to the subclass's handleError.
 */
package com.norvevo.thrift.server;

import com.norvevo.thrift.transport.TNonblockingServerTransport;
import com.norvevo.thrift.transport.TNonblockingSocket;
import com.norvevo.thrift.transport.TTransportException;
import com.velrivel.rpc.tcp.NIORpcConnection;
import com.velrivel.rpc.tcp.RealRpcConnection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the selector driven servers: their threads each own a selector, and every registered key
 * carries its NIORpcConnection.
 */
public abstract class AbstractNonblockingServer extends TServer {
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractNonblockingServer.class);

    public static abstract class AbstractNonblockingServerArgs<T extends AbstractNonblockingServerArgs<T>> extends AbstractServerArgs<T> {
        public AbstractNonblockingServerArgs(TNonblockingServerTransport transport) {
            super(transport);
        }
    }

    public AbstractNonblockingServer(AbstractNonblockingServerArgs<?> args) {
        super(args);
    }

    /**
     * Starts the threads, listens, and blocks until they end.
     */
    @Override
    public void serve() {
        // The order matters: serve returns early if the threads fail to start or listening fails,
        // and stopListening runs only after waitForShutdown returns.
        if (!startThreads()) {
            return;
        }
        if (!startListening()) {
            return;
        }
        waitForShutdown();
        stopListening();
    }

    protected abstract boolean startThreads();

    protected abstract void waitForShutdown();

    protected abstract boolean requestInvoke(FrameBuffer frameBuffer);

    /**
     * The failure is logged and reported as false rather than thrown, so serve can stop quietly.
     */
    protected boolean startListening() {
        try {
            serverTransport_.listen();
            return true;
        } catch (TTransportException e) {
            LOGGER.error("Failed to start listening on server socket!", e);
            return false;
        }
    }

    protected void stopListening() {
        serverTransport_.close();
    }

    /**
     * A frame handed from a selector thread to a worker.
     */
    public class FrameBuffer {
    }

    /**
     * The selector is opened in the constructor, so an IOException there stops the thread from
     * being built; wakeupSelector lets another thread break a blocking select.
     */
    protected abstract class AbstractSelectThread extends Thread {
        protected final Selector selector;

        public AbstractSelectThread() throws IOException {
            this.selector = SelectorProvider.provider().openSelector();
        }

        public void wakeupSelector() {
            selector.wakeup();
        }

        protected void handleRead(SelectionKey key) {
            NIORpcConnection conn = (NIORpcConnection) key.attachment();
            try {
                // The transport argument is null; TProcessorFactory returns its one processor
                // whatever the transport.
                processorFactory_.getProcessor(null).process(conn);
            } catch (Exception e) {
                handleError(key, e, conn, "reading");
            }
        }

        protected void handleWrite(SelectionKey key) {
            NIORpcConnection conn = (NIORpcConnection) key.attachment();
            try {
                ByteBuffer frameBuffer = conn.getHeadReadyBuffer();
                // With nothing queued, the key's interest set is left unchanged.
                if (frameBuffer == null) {
                    LOGGER.debug("frameBuffer is null from client queue.");
                    return;
                }
                int r = ((TNonblockingSocket) conn.getProto().getTransport()).write(frameBuffer);
                LOGGER.debug("message remain = " + frameBuffer.remaining() + " writed = " + r);
                // On a partial write only OP_WRITE is kept, so the frame is finished before more
                // reads. For example, a 100-byte frame with r = 60 leaves 40 bytes for the next
                // writable event.
                if (frameBuffer.remaining() != 0) {
                    key.interestOps(SelectionKey.OP_WRITE);
                } else {
                    conn.removeHeadReadyBuffer();
                    // The flags are distinct bits (1 + 4 = 5), so adding them equals OR-ing them;
                    // write interest stays on so the next queued buffer goes out.
                    key.interestOps(SelectionKey.OP_READ + SelectionKey.OP_WRITE);
                }
                LOGGER.debug("has send a message ...remaining " + conn.remainingBuffers());
            } catch (Exception e) {
                handleError(key, e, conn, "writing");
            }
        }

        /**
         * Called when reading or writing on the key's connection fails.
         */
        protected abstract void handleError(SelectionKey key, Exception e, RealRpcConnection conn, String event);
    }
}
