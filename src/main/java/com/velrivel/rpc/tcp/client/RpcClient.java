package com.velrivel.rpc.tcp.client;

import com.velrivel.rpc.serialize.ExtendsMessage;
import com.velrivel.rpc.tcp.Action;
import com.velrivel.rpc.tcp.Future;
import com.velrivel.rpc.tcp.RpcConnectionManager;
import com.velrivel.rpc.tcp.client.duplex.RpcResult;

/**
 * Client-side RPC calls. init must be called with a connection manager before any invoke.
 */
public interface RpcClient {

	/**
	 * 异步双工调用
	 * 
	 * @param extMsg
	 *            扩展信息
	 * @param serviceMethodName
	 *            服务方法
	 * @param requestArgs
	 *            服务参数
	 * @param callback
	 *            回调函数，服务调用后，客户端将收到通知
	 * @throws Exception
	 */
	public abstract void invoke(ExtendsMessage extMsg,
			String serviceMethodName, Action<RpcResult> callback,
			Object... requestArgs) throws Exception;

	/**
	 * 异步双工调用
	 * 
	 * @param serviceMethodName
	 *            服务方法
	 * @param requestArgs
	 *            服务参数
	 * @param callback
	 *            回调函数，服务调用后，客户端将收到通知
	 * @throws Exception
	 */
	public abstract void invoke(String serviceMethodName,
			Action<RpcResult> callback, Object... requestArgs) throws Exception;

	/**
	 * Variant without a callback. The result is read through the returned Future.
	 */
	public abstract Future invoke(ExtendsMessage extMsg,
			String serviceMethodName, Object... requestArgs) throws Exception;

	/**
	 * As above, with no extension message.
	 */
	public abstract Future invoke(String serviceMethodName,
			Object... requestArgs) throws Exception;

	/**
	 * 连接管理器初始化
	 * 
	 * @param connectionMgr
	 *            连接管理器
	 */
	public abstract void init(RpcConnectionManager connectionMgr);

}
