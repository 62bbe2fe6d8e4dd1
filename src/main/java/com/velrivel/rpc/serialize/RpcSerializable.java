/*
 * Marker interface: a class declaring it directly is sent as a Thrift struct.
 */
package com.velrivel.rpc.serialize;

public interface RpcSerializable {
}
