/*
 * Wraps a response and decodes it only when a value or an error is asked for.
 */
package com.velrivel.rpc.tcp.client.duplex;

import com.velrivel.rpc.serialize.RpcResponse;
import com.velrivel.rpc.tcp.exception.NotFoundWrapObjectException;
import com.velrivel.rpc.tcp.exception.NotSupportedException;

public class RpcResult {
    private RpcResponse response;
    public RpcResult(RpcResponse response) {
        this.response = response;
    }
    /**
     * 获取返回值
     */
    public Object getValue(Class<?> type) throws Exception {
        // Decodes only while no result is present; once a result exists, later calls return it
        // whatever type they pass.
        if (response.getResult() == null)
            response.decode(new Class<?>[] { type });
        return response.getResult();
    }
    /**
     * 获取异常信息
     */
    public Exception getError() throws Exception {
        // Decodes with void as the expected type just to fill in the exception. The two ignored
        // exceptions leave it unset, so this may return null.
        if (response.getException() == null) {
            try {
                response.decode(new Class<?>[] { void.class });
            }
            catch (NotSupportedException e) {
            }
            catch (NotFoundWrapObjectException e) {
            }
        }
        return response.getException();
    }
    
    public RpcResponse getResponse() {
        return this.response;
    }
}
