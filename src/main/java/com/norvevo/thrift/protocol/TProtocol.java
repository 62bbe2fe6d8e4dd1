/*
 * Defines the encode and decode calls that servers and generated code make, each bound to the
 * transport given at construction and exposed through getTransport; subclasses such as
 * TBinaryProtocol decide the byte layout. Writers pair each begin call with its end call, and
 * readers must make the calls in the same order the writer did. readByteBuffer steps outside that
 * scheme and reads raw bytes straight from a non-blocking socket.
 */
package com.norvevo.thrift.protocol;

import com.norvevo.thrift.TException;
import com.norvevo.thrift.transport.TNonblockingSocket;
import com.norvevo.thrift.transport.TTransport;
import com.norvevo.thrift.transport.TTransportException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes values onto a transport and decodes them from it.
 */
public abstract class TProtocol {

  protected TTransport trans_;

  protected TProtocol(TTransport trans) {
    trans_ = trans;
  }

  public TTransport getTransport() {
    return trans_;
  }

  public abstract void writeStructBegin(TStruct struct) throws TException;

  public abstract void writeStructEnd() throws TException;

  public abstract void writeFieldBegin(TField field) throws TException;

  public abstract void writeFieldEnd() throws TException;

  public abstract void writeFieldStop() throws TException;

  public abstract void writeListBegin(TList list) throws TException;

  public abstract void writeListEnd() throws TException;

  public abstract void writeBool(boolean b) throws TException;

  public abstract void writeByte(byte b) throws TException;

  public abstract void writeI16(short i16) throws TException;

  public abstract void writeI32(int i32) throws TException;

  public abstract void writeI64(long i64) throws TException;

  public abstract void writeDouble(double dub) throws TException;

  public abstract void writeString(String str) throws TException;

  public abstract TStruct readStructBegin() throws TException;

  public abstract void readStructEnd() throws TException;

  public abstract TField readFieldBegin() throws TException;

  public abstract void readFieldEnd() throws TException;

  public abstract TList readListBegin() throws TException;

  public abstract void readListEnd() throws TException;

  public abstract boolean readBool() throws TException;

  public abstract byte readByte() throws TException;

  public abstract short readI16() throws TException;

  public abstract int readI32() throws TException;

  public abstract long readI64() throws TException;

  public abstract double readDouble() throws TException;

  public abstract String readString() throws TException;

  /**
   * Reads one length-prefixed block of bytes.
   */
  public abstract ByteBuffer readBinary() throws TException;

  /**
   * Reads what the non-blocking socket holds now into buf, up to its limit, without blocking.
   * Returns true once buf has no room left; the end of the stream throws.
   */
  public boolean readByteBuffer(ByteBuffer buf) throws TException {
    int read;
    try {
      // The transport must be a TNonblockingSocket or this cast throws ClassCastException; a read
      // with no data ready returns 0 rather than waiting.
      read = ((TNonblockingSocket) trans_).read(buf);
    } catch (IOException e) {
      throw new TTransportException(e);
    }
    // The channel reports end of stream as -1.
    if (read < 0) {
      throw new TTransportException("End of stream");
    }
    // For a buffer with position 0 and limit 4, a read of 3 bytes returns false and a later read
    // of 1 byte returns true.
    return !buf.hasRemaining();
  }
}
