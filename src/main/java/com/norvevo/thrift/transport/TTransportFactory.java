package com.norvevo.thrift.transport;

public class TTransportFactory {
	
	  /**
	   * Return a wrapped instance of the base Transport.
	   * @param trans Transport to be wrapped
	   * @return Wrapped Transport instance
	   */
	  public TTransport getTransport(TTransport trans) { return trans; }

}
