package com.velrivel.rpc.tcp;

/**
 * 异步调用的回调接口定义
 * 
 *
 * @param <T>
 */
public interface Action<T> {

	/**
	 * 当前的执行方法
	 * 
	 * @param data
	 */
	public void run(T data);
}
