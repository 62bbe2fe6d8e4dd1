/*
 * Holds process-wide tuning values as mutable statics, with times in milliseconds.
 */
package com.velrivel.rpc.tcp;

public class GlobalSystemConfig {
	// 接收到消息后，保持kept alive 状态的时间
	public static long maxIdleConnectionTimeMS = 6 * 60 * 1000;
	// 最大的客户端请求响应时间
	public static long maxClientTransactionTime = 5 * 60 * 1000;
	// 最大的服务端请求响应时间（服务端方法执行时间）
	public static long maxServerInvocationTime = 4 * 60 * 1000;
	// 超时检测器间隔(默认1分钟)
	public static long detecterInterval = 1 * 60 * 1000;
	// 拦截响应器线程数
	public static int selectorThreads = Runtime.getRuntime().availableProcessors() + 1;

	/**
	 * 10,485,760 bytes; caps a frame's length header and the initial capacity of decoded lists.
	 */
	public static int maxRequestSize = 10 * 1024 * 1024;

}
