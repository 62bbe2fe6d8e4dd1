/*
 * Consumes one value of a given wire type so a reader can pass over fields it does not map,
 * recursing through struct fields until the stop marker and through each list element.
 */
package com.norvevo.thrift.protocol;

import com.norvevo.thrift.TException;

/**
 * Reads past values that the reader does not map.
 */
public class TProtocolUtil {

  public static void skip(TProtocol prot, byte type) throws TException {
    switch (type) {
      case TType.BOOL:
        prot.readBool();
        break;
      case TType.BYTE:
        prot.readByte();
        break;
      case TType.I16:
        prot.readI16();
        break;
      case TType.I32:
        prot.readI32();
        break;
      case TType.I64:
        prot.readI64();
        break;
      case TType.DOUBLE:
        prot.readDouble();
        break;
      case TType.STRING:
        prot.readBinary();
        break;
      case TType.STRUCT:
        prot.readStructBegin();
        while (true) {
          TField field = prot.readFieldBegin();
          if (field.type == TType.STOP) {
            break;
          }
          skip(prot, field.type);
          prot.readFieldEnd();
        }
        prot.readStructEnd();
        break;
      case TType.LIST:
        TList list = prot.readListBegin();
        for (int i = 0; i < list.size; i++) {
          // Each element is skipped by the list's element type, so a list of structs recurses once
          // per element.
          skip(prot, list.elemType);
        }
        prot.readListEnd();
        break;
      default:
        // An unknown type code reads nothing.
        break;
    }
  }
}
