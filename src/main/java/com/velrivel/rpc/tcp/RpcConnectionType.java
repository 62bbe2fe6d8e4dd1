/*
 * Connection type; only SIMPLEX client connections expire when idle.
 */
package com.velrivel.rpc.tcp;

/**
 * 描述 TCP连接类型
 */
public enum RpcConnectionType {
	SIMPLEX,
	DUPLEX,
	UNKNOW,
}
