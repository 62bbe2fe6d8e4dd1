package com.norvevo.thrift.protocol;

/**
 * A struct header; the name is not sent.
 */
public final class TStruct {
  public final String name;

  public TStruct(String name) {
    this.name = name;
  }
}
