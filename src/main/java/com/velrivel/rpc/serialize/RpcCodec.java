/*
 * Codec subclass contract adding encode with extension data, method name and sequence id, and
 * decode from a class array.
 */
package com.velrivel.rpc.serialize;

/**
 * 对序列化的特化封装
 * 
 */
public abstract class RpcCodec extends Codec {

	public abstract void encode(ExtendsMessage exts, String serviceMethodName, int seqid) throws Exception;

	public abstract void decode(Class<?>[] classes) throws Exception;
}
