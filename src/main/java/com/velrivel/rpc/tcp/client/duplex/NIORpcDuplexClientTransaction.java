/*
 * Client transaction for a nonblocking connection: the request body is serialised and handed to
 * the connection, and response handling is inherited from RpcDuplexClientTransaction.
 */
package com.velrivel.rpc.tcp.client.duplex;

import com.velrivel.rpc.serialize.RpcRequest;
import com.velrivel.rpc.tcp.Action;
import com.velrivel.rpc.tcp.NIORpcConnection;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NIORpcDuplexClientTransaction extends RpcDuplexClientTransaction {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final NIORpcConnection conn;
    public NIORpcDuplexClientTransaction(RpcRequest request, Action<RpcResult> callback, NIORpcConnection conn,
                                         ExecutorService executor) {
        super(request, callback, conn.getProto(), executor);
        this.conn = conn;
    }

    @Override
    public void sendRequest() throws Exception {
        // A request without a body is rejected before encoding. The binary form goes to the
        // connection through putReadyBuffer, and this method writes nothing to the socket itself.
        if (request.getBody() == null)
            throw new IllegalAccessException("Rpcbody is null");

        ByteBuffer buffer = request.getBody().toBinary();
        conn.putReadyBuffer(buffer);
        logger.debug(proto.toString() + "encoding done, " +
                "service name is " + request.getBody().getHead().getServiceMethodName() + " seqid " + request.getBody().getHead().getSeqid());
    }
    
}
