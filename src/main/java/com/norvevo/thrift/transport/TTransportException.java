package com.norvevo.thrift.transport;

import com.norvevo.thrift.TException;

/**
 * Thrown on the end of a stream and on socket failures.
 */
public class TTransportException extends TException {

  public TTransportException() {
    super();
  }

  public TTransportException(String message) {
    super(message);
  }

  public TTransportException(String message, Throwable cause) {
    super(message, cause);
  }

  public TTransportException(Throwable cause) {
    super(cause);
  }
}
