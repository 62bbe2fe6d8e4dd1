/*
 * Wraps each transport the server accepts in a new BufferIOStreamTransport, so every connection
 * gets its own instance of that wrapper.
 */
package com.velrivel.rpc.tcp.transport;

import com.norvevo.thrift.transport.TTransport;
import com.norvevo.thrift.transport.TTransportFactory;

public class DuplexTransportFactory extends TTransportFactory {
    public DuplexTransportFactory() {
        super();
    }

    @Override
    public TTransport getTransport(TTransport trans) {
        return new BufferIOStreamTransport(trans);
    }
}
