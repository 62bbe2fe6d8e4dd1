package com.norvevo.thrift;

import com.norvevo.thrift.transport.TTransport;

/**
 * Hands out the one processor it holds, whatever the transport.
 */
public class TProcessorFactory {

  private final TProcessor processor_;

  public TProcessorFactory(TProcessor processor) {
    processor_ = processor;
  }

  public TProcessor getProcessor(TTransport trans) {
    return processor_;
  }
}
