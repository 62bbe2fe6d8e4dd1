package com.norvevo.thrift.protocol;

/**
 * A field header: its type and id; the name is not sent.
 */
public class TField {
  public final String name;
  public final byte type;
  public final short id;

  public TField(String name, byte type, short id) {
    this.name = name;
    this.type = type;
    this.id = id;
  }
}
