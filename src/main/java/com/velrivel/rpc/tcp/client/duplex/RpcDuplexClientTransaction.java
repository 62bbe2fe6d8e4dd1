/*
 * Client half of a duplex request and response exchange. Subclasses send the request; when the
 * response arrives it is stored and the callback is handed to the worker pool as a
 * ResponseInvocation. Operations that belong to the serving side throw NotSupportedException.
 */
package com.velrivel.rpc.tcp.client.duplex;

import com.norvevo.thrift.protocol.TProtocol;
import com.velrivel.rpc.serialize.RpcBody;
import com.velrivel.rpc.serialize.RpcRequest;
import com.velrivel.rpc.serialize.RpcResponse;
import com.velrivel.rpc.tcp.Action;
import com.velrivel.rpc.tcp.RpcDuplexTransaction;
import com.velrivel.rpc.tcp.exception.NotSupportedException;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RpcDuplexClientTransaction implements RpcDuplexTransaction {

    private Logger logger = LoggerFactory.getLogger(RpcDuplexClientTransaction.class);

    private final Action<RpcResult> callback;
    protected final TProtocol proto;

    private final ExecutorService workerThreadPool;

    private RpcResponse response;

    protected RpcRequest request;
    
    private final long startTime;
    
    public RpcDuplexClientTransaction(RpcRequest request, Action<RpcResult> callback, 
            TProtocol proto, ExecutorService executor) {
        this.callback = callback;
        this.proto = proto;
        this.workerThreadPool = executor;
        this.request = request;
        // Set at construction, so it marks when the transaction was created, not when the request
        // was sent.
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public abstract void sendRequest() throws Exception;

    @Override
    public void recResponse(RpcBody rpcbody) throws Exception {
        // Wraps a bare body in a response so that both arrival paths share the dispatch below.
        this.response = new RpcResponse();
        response.setBody(rpcbody);
        recResponse(response);
    }

    @Override
    public void recResponse(RpcResponse response) throws Exception {
        this.response = response;
        RpcBody rpcbody = response.getBody();
        this.logger.debug("Has read a response message. seq " + rpcbody.getHead().getSeqid() + " name " + rpcbody.getHead().getServiceMethodName());
        // Without a pool, the callback runs on whichever thread delivered the response, and that
        // thread is held until the callback returns.
        if (this.workerThreadPool != null)
            workerThreadPool.execute(new ResponseInvocation(this));
        else {
            logger.warn("Worker thread pool is null");
            ResponseInvocation ri = new ResponseInvocation(this);
            ri.run();
        }
    }

    public void invokeCallback() {
        // With a null callback the response is stored but nobody is told. The RpcResult wraps the
        // response without decoding it.
        if (this.callback != null) {
            logger.debug("Invoke client callback");
            RpcResult rs = new RpcResult(response);
            this.callback.run(rs);
        }
    }

    @Override
    public void sendResponse(RpcResponse response) throws Exception {
        throw new NotSupportedException();
    }

    @Override
    public void recRequest(RpcBody rpcbody) throws Exception {
        throw new NotSupportedException();
    }

    @Override
    public void recRequest(RpcRequest request) throws Exception {
        throw new NotSupportedException();
    }

    public long getStartTime() {
        return this.startTime;
    }
    
    public RpcRequest getRequest() {
        return this.request;
    }

}
