/*
 * Runs one server request under a time limit. It submits the transaction's getResponse to the
 * invocation pool, waits up to GlobalSystemConfig.maxServerInvocationTime milliseconds, and sends
 * the resulting reply. A failure inside getResponse sends a generic business error, and a timeout
 * cancels the task and sends a timeout error. An interrupt restores the flag without replying.
 * This task itself runs on that same pool, so each request holds two pool threads while it waits.
 */
package com.velrivel.rpc.tcp.server.duplex;

import com.velrivel.rpc.serialize.RpcResponse;
import com.velrivel.rpc.tcp.GlobalSystemConfig;
import com.velrivel.rpc.tcp.exception.BusinessErrorException;
import com.velrivel.rpc.tcp.exception.TransactionTimeoutException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求调用事务类
 *
 */
public class RequestInvocation implements Runnable{
	private Logger logger =  LoggerFactory.getLogger(RequestInvocation.class);
	private RpcDuplexServerTransaction trans;
	public RequestInvocation(RpcDuplexServerTransaction trans)
	{
		this.trans = trans;
	}
	
	@Override
	public void run() {
		
		//以异步方式调用。
		Future<RpcResponse> future = null;
		try {
			// The work runs as a second task so this thread can stop waiting at the limit, e.g.
			// with a 3000 ms limit a call taking 5000 ms gets the timeout reply after 3000 ms.
			future = trans.invocationThreadPool.submit(new Callable<RpcResponse>() {
				@Override
				public RpcResponse call() throws Exception {
					// Failures here are logged and rethrown, so the caller is sent an invocation error.
					try {
						return trans.getResponse();
					} catch (Exception e) {
						logger.error("", e);
						throw e;
					}//调用底层方法
				}
			});

			//设置调用时限
			RpcResponse resp = future.get(
					GlobalSystemConfig.maxServerInvocationTime,
					TimeUnit.MILLISECONDS);				

			//发送结果
			trans.sendResponse(resp);

		} catch (InterruptedException e) {
			logger.error("server invaction has interrupted. ", e);
			// Restores the interrupt flag for the pool thread; no reply is sent, so the client
			// gets none for this call.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			logger.error("get result of future: ", e);
			//同步异常,发送调用错误错误
			try {
				// The client receives only this generic message; the underlying exception is only
				// logged.
				RpcResponse resp = RpcResponse.fromException(new BusinessErrorException(
						"server invaction has failed. "),
						trans.request);
				trans.sendResponse(resp);
			} catch (Exception e1) {
				logger.error("make an invaction error. ", e1);
			}
		} catch (TimeoutException e) {
			logger.error("invaction has timeout on server side. "+
					trans.request.getBody().getHead().toString());
			// cancel(true) only interrupts the running call; a service that ignores interrupts
			// keeps running while the timeout reply is sent.
			future.cancel(true);//取消调用。
			//发送调用超时错误
			try {
				RpcResponse resp = RpcResponse.fromException(new TransactionTimeoutException(
						"Invaction has timeout on server side. "),
						trans.request);
				trans.sendResponse(resp);
			} catch (Exception e1) {
				logger.error("make an timeout error. ", e1);
			}
		} catch (Exception e) {
			// Reached when sendResponse fails or the pool rejects the submit; the error is only
			// logged and the client gets no reply.
			logger.error("send result("+trans.request.getBody().getHead().toString()+"). ", e);
		}
	}
}
