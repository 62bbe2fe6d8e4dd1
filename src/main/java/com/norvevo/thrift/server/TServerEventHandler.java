/*
 * Declares server hooks: preServe takes no arguments, while createContext, processContext and
 * deleteContext each pass a ServerContext along with input and output protocols or transports.
 */
package com.norvevo.thrift.server;

import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.transport.TTransport;

public interface TServerEventHandler {

	  public void preServe();

	  public ServerContext createContext(TProtocol input, TProtocol output);

	  public void deleteContext(ServerContext serverContext, TProtocol input, TProtocol output);

	  public void processContext(ServerContext serverContext, TTransport inputTransport, TTransport outputTransport);

}
