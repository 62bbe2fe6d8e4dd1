/*
 * Client holding at most one duplex connection, taken from the connection manager that init sets;
 * init must be called before connect. Services registered with callback go into a dispatcher that
 * is attached to the connection once it is open. Every invoke form checks that the connection
 * exists and is open before passing the call to it.
 */
package com.velrivel.rpc.tcp.client.duplex;

import com.velrivel.rpc.serialize.ExtendsMessage;
import com.velrivel.rpc.tcp.Action;
import com.velrivel.rpc.tcp.Endpoint;
import com.velrivel.rpc.tcp.Future;
import com.velrivel.rpc.tcp.RealRpcConnection;
import com.velrivel.rpc.tcp.RpcConnectionManager;
import com.velrivel.rpc.tcp.RpcConnectionType;
import com.velrivel.rpc.tcp.ServiceDispatcher;
import com.velrivel.rpc.tcp.client.RpcClient;

public final class RpcDuplexClient implements RpcClient {

    private ServiceDispatcher dispatcher = new ServiceDispatcher();
    //just only one connection
    private RealRpcConnection conn;
    private RpcConnectionManager connManager;

    @Override
    public void init(RpcConnectionManager connManager) {
        this.connManager = connManager;
    }

    /**
     * connect to server
     * @return true if the connection is open, false otherwise
     */
    public boolean connect(String address, int port) throws Exception {
        // A second connect without close is refused rather than replacing the connection in use.
        if (this.conn != null) {
            throw new RuntimeException("Has already established connection");
        }
        this.conn = this.connManager.getConnection(address, port, RpcConnectionType.DUPLEX);
        boolean open = conn.isOpen();
        // A connection that did not open is dropped, so connect can be called again.
        if (!open) {
            conn = null;
        }
        else {
            conn.setDispatcher(dispatcher);
        }
        return open;
    }
    
    public void connect(Endpoint endpoint) throws Exception {
        connect(endpoint.getAddress(), endpoint.getPort());
    }

    public void close() {
        if (this.conn != null) {
            // destroy also takes the connection out of the manager's table, so the next connect
            // opens a new one instead of getting this closed one back.
            this.conn.destroy();
            conn = null;
        }
    }

    /**
     * Services can be registered before connect, because the same dispatcher is attached when the
     * connection opens.
     */
    public void callback(Object service) {
        this.dispatcher.regist(service);
    }

    @Override
    public void invoke(String serviceMethodName, Action<RpcResult> callback, Object... args) throws Exception {
        invoke(null, serviceMethodName, callback, args);
    }

    @Override
    public void invoke(ExtendsMessage extMsg, String serviceMethodName, Action<RpcResult> callback, Object... args) throws Exception {
        // The check runs on every call, since the connection may have closed after connect
        // returned.
        if (this.conn == null || !conn.isOpen()) {
            throw new RuntimeException("Please establish a connection at first");
        }
        conn.invoke(extMsg, serviceMethodName, callback, args);
    }

    @Override
    public Future invoke(ExtendsMessage extMsg, String serviceMethodName, Object... args) throws Exception {
        if (this.conn == null || !conn.isOpen()) {
            throw new RuntimeException("Please establish a connection at first");
        }
        return conn.invoke(extMsg, serviceMethodName, args);
    }

    @Override
    public Future invoke(String serviceMethodName, Object... args) throws Exception {
        return invoke(null, serviceMethodName, args);
    }
    
    /**
     * Needs an open connection. The event replaces any earlier one, and the selector's error
     * handling runs it on its event pool when the connection fails.
     */
    public void onDisconnection(Action<RealRpcConnection> event) {
        if (this.conn == null || !conn.isOpen()) {
            throw new RuntimeException("Must be connected at first.");
        }
        this.conn.setDisconnectionEvent(event);
    }

}
