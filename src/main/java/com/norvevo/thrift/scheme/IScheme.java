/*
 * Contract for reading a TBase struct from an input protocol and writing it to an output protocol.
 */
package com.norvevo.thrift.scheme;

import com.norvevo.thrift.TBase;
import com.norvevo.thrift.TException;
import com.norvevo.thrift.protocol.TProtocol;

public interface IScheme<T extends TBase> {
  public void read(TProtocol iprot, T struct) throws TException;
  public void write(TProtocol oprot, T struct) throws TException;
}
