/*
 * Encodes values in a fixed big-endian binary form over the transport: integers go byte by byte
 * from the top down, doubles as their IEEE bits, strings as a four-byte length then UTF-8 bytes,
 * and lists as element type then count. Readers mirror the writers. Struct names and field names
 * are never sent, so readStructBegin returns an empty-named struct and field headers come back
 * with empty names. All reads and writes go through one eight-byte scratch array, so calls on one
 * instance must not overlap.
 */
package com.norvevo.thrift.protocol;

import com.norvevo.thrift.TException;
import com.norvevo.thrift.transport.TTransport;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian binary encoding. Struct and list ends write nothing; a field header is its type byte
 * and i16 id, and a byte 0 stops the fields of a struct.
 */
public class TBinaryProtocol extends TProtocol {

  private static final TStruct ANONYMOUS_STRUCT = new TStruct("");
  private static final TField STOP_FIELD = new TField("", TType.STOP, (short) 0);

  private final byte[] buf = new byte[8];

  public static class Factory {
    public TProtocol getProtocol(TTransport trans) {
      return new TBinaryProtocol(trans);
    }
  }

  public TBinaryProtocol(TTransport trans) {
    super(trans);
  }

  @Override
  public void writeStructBegin(TStruct struct) {
  }

  @Override
  public void writeStructEnd() {
  }

  @Override
  public void writeFieldBegin(TField field) throws TException {
    writeByte(field.type);
    writeI16(field.id);
  }

  @Override
  public void writeFieldEnd() {
  }

  @Override
  public void writeFieldStop() throws TException {
    writeByte(TType.STOP);
  }

  @Override
  public void writeListBegin(TList list) throws TException {
    writeByte(list.elemType);
    writeI32(list.size);
  }

  @Override
  public void writeListEnd() {
  }

  @Override
  public void writeBool(boolean b) throws TException {
    writeByte(b ? (byte) 1 : (byte) 0);
  }

  @Override
  public void writeByte(byte b) throws TException {
    buf[0] = b;
    trans_.write(buf, 0, 1);
  }

  @Override
  public void writeI16(short i16) throws TException {
    writeBigEndian(i16, 2);
  }

  @Override
  public void writeI32(int i32) throws TException {
    writeBigEndian(i32, 4);
  }

  @Override
  public void writeI64(long i64) throws TException {
    writeBigEndian(i64, 8);
  }

  @Override
  public void writeDouble(double dub) throws TException {
    writeI64(Double.doubleToLongBits(dub));
  }

  @Override
  public void writeString(String str) throws TException {
    byte[] dat = str.getBytes(StandardCharsets.UTF_8);
    writeI32(dat.length);
    trans_.write(dat, 0, dat.length);
  }

  private void writeBigEndian(long value, int size) throws TException {
    for (int i = 0; i < size; i++) {
      // Shifts the wanted byte down to the low end; for an i16 of 0x1234, i=0 stores 0x12 and i=1
      // stores 0x34.
      buf[i] = (byte) (value >> (8 * (size - 1 - i)));
    }
    trans_.write(buf, 0, size);
  }

  @Override
  public TStruct readStructBegin() {
    return ANONYMOUS_STRUCT;
  }

  @Override
  public void readStructEnd() {
  }

  @Override
  public TField readFieldBegin() throws TException {
    byte type = readByte();
    // A stop byte has no id after it, so none is read and the shared stop field with id 0 is
    // returned.
    if (type == TType.STOP) {
      return STOP_FIELD;
    }
    return new TField("", type, readI16());
  }

  @Override
  public void readFieldEnd() {
  }

  @Override
  public TList readListBegin() throws TException {
    return new TList(readByte(), readI32());
  }

  @Override
  public void readListEnd() {
  }

  @Override
  public boolean readBool() throws TException {
    // Only the byte 1 reads as true; any other value, not just 0, reads as false.
    return readByte() == 1;
  }

  @Override
  public byte readByte() throws TException {
    trans_.readAll(buf, 0, 1);
    return buf[0];
  }

  @Override
  public short readI16() throws TException {
    return (short) readBigEndian(2);
  }

  @Override
  public int readI32() throws TException {
    return (int) readBigEndian(4);
  }

  @Override
  public long readI64() throws TException {
    return readBigEndian(8);
  }

  @Override
  public double readDouble() throws TException {
    return Double.longBitsToDouble(readI64());
  }

  @Override
  public String readString() throws TException {
    return new String(readBytes(), StandardCharsets.UTF_8);
  }

  @Override
  public ByteBuffer readBinary() throws TException {
    return ByteBuffer.wrap(readBytes());
  }

  private byte[] readBytes() throws TException {
    int size = readI32();
    // A zero length gives an empty array; a negative one is reported as a TException before the
    // array allocation would fail on it.
    if (size < 0) {
      throw new TException("Negative length: " + size);
    }
    byte[] dat = new byte[size];
    trans_.readAll(dat, 0, size);
    return dat;
  }

  private long readBigEndian(int size) throws TException {
    trans_.readAll(buf, 0, size);
    long value = 0;
    for (int i = 0; i < size; i++) {
      // The mask stops sign extension of each byte, and the sign comes back in the caller's cast:
      // bytes FF FF FF FE give 4294967294 here and -2 from readI32.
      value = (value << 8) | (buf[i] & 0xff);
    }
    return value;
  }
}
