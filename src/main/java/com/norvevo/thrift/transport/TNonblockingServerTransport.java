/*
 * Adds to TServerTransport one abstract hook that takes an NIO Selector.
 */
package com.norvevo.thrift.transport;

import java.nio.channels.Selector;

public abstract class TNonblockingServerTransport extends TServerTransport {
  public abstract void registerSelector(Selector selector);
}
