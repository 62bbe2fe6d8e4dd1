/*
 * Runs a transaction's callback as a task and logs any exception, so a failing callback does not
 * escape into the thread that runs it.
 */
package com.velrivel.rpc.tcp.client.duplex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseInvocation implements Runnable {
    private Logger logger = LoggerFactory.getLogger(ResponseInvocation.class);
    private RpcDuplexClientTransaction trans;
    public ResponseInvocation(RpcDuplexClientTransaction trans) {
        this.trans = trans;
    }
    @Override
    public void run() {
        try {
            trans.invokeCallback();
        } catch (Exception e) {
            logger.error("", e);
        }
    }
    
}
