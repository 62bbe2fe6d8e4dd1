/*
 * Which end of a TCP connection an RPC connection object represents.
 */
package com.velrivel.rpc.tcp;

/**
 * 描述 TCP连接两端的逻辑位置
 */
public enum RpcConnectionPosition {
    SERVER,
    CLIENT,
    UNKNOW,
}
