package com.norvevo.thrift;

/**
 * Base of the checked exceptions thrown by the protocol, transport and server layers.
 */
public class TException extends Exception {

  public TException() {
    super();
  }

  public TException(String message) {
    super(message);
  }

  public TException(String message, Throwable cause) {
    super(message, cause);
  }

  public TException(Throwable cause) {
    super(cause);
  }
}
