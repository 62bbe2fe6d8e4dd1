/*
 * Handles incoming calls, given either an input and output protocol pair or a whole RPC
 * connection.
 */
package com.norvevo.thrift;

import com.norvevo.thrift.protocol.TProtocol;
import com.velrivel.rpc.tcp.RealRpcConnection;

/**
 * Handles what arrives on a connection.
 */
public interface TProcessor {

  public boolean process(TProtocol in, TProtocol out) throws TException;

  public boolean process(RealRpcConnection conn) throws TException;
}
