/*
 * Carries an application error across the connection as a struct whose only written field is the
 * message. write emits field 1 as a string when a message exists and then the stop marker. read
 * loops over field headers until that marker, keeps a string in field 1 and skips everything else
 * with TProtocolUtil.skip, so a null message comes back as null.
 */
package com.norvevo.thrift;

import com.norvevo.thrift.protocol.TField;
import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.protocol.TProtocolUtil;
import com.norvevo.thrift.protocol.TStruct;
import com.norvevo.thrift.protocol.TType;

/**
 * An error sent to the other side as a struct whose field 1 is the message.
 */
public class TApplicationException extends TException {

  private static final TStruct TAPPLICATION_EXCEPTION_STRUCT = new TStruct("TApplicationException");
  private static final TField MESSAGE_FIELD = new TField("message", TType.STRING, (short) 1);

  public TApplicationException(String message) {
    super(message);
  }

  /**
   * Reads the struct written by write; fields other than the message are skipped.
   */
  public static TApplicationException read(TProtocol iprot) throws TException {
    // Stays null when no string field 1 arrives, including when field 1 has some other type.
    String message = null;
    iprot.readStructBegin();
    while (true) {
      TField field = iprot.readFieldBegin();
      if (field.type == TType.STOP) {
        break;
      }
      if (field.id == 1 && field.type == TType.STRING) {
        message = iprot.readString();
      } else {
        TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
    return new TApplicationException(message);
  }

  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(TAPPLICATION_EXCEPTION_STRUCT);
    if (getMessage() != null) {
      oprot.writeFieldBegin(MESSAGE_FIELD);
      oprot.writeString(getMessage());
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }
}
