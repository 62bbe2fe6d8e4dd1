/*
 * Wraps a connection action and its connection as a Runnable, so a disconnection action can be
 * submitted to an executor and called with that connection.
 */
package com.velrivel.rpc.tcp.client.duplex;

import com.velrivel.rpc.tcp.Action;
import com.velrivel.rpc.tcp.RealRpcConnection;

public class EventAction implements Runnable {
    private final Action<RealRpcConnection> action;
    private final RealRpcConnection conn;
    public EventAction(Action<RealRpcConnection> action, RealRpcConnection conn) {
        this.action = action;
        this.conn = conn;
    }
    @Override
    public void run() {
        action.run(conn);
    }
    
}
