/*
 * Contract for one request-reply exchange: a client transaction sends a request and receives the
 * response, a server transaction receives the request and sends the response, each receive taking
 * a raw body or a decoded message.
 */
package com.velrivel.rpc.tcp;

import com.velrivel.rpc.serialize.RpcBody;
import com.velrivel.rpc.serialize.RpcRequest;
import com.velrivel.rpc.serialize.RpcResponse;

public interface RpcDuplexTransaction
{
	/**
	 * 客户端事务发送一个请求
	 */
	void sendRequest() throws Exception;
	/**
	 * 服务端事务发送一个响应
	 */
	void sendResponse(RpcResponse resp) throws Exception;
	/**
	 * 下游接收请求
	 */
	void recRequest(RpcBody body)  throws Exception;
	void recRequest(RpcRequest req) throws Exception;
	/**
	 * 上游接收 RpcPackage响应、异常
	 */
	void recResponse(RpcBody body) throws Exception;
	void recResponse(RpcResponse resp) throws Exception;
}
