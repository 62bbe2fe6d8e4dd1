/*
 * Serializes plain Java objects over a Thrift TProtocol by reflection, without generated code.
 * getFieldIdMapping collects the fields that carry an RpcField id. writeStruct and readStruct walk
 * those ids, reach each value through its bean getter or setter, and hand non-struct values to
 * writePrimitive or readPrimitive. Arrays travel as Thrift lists. Their elements are written
 * untagged or as bare structs, and read back one at a time. Map, set and enum codes throw
 * TException in both directions.
 */
package com.velrivel.rpc.serialize;

import com.norvevo.thrift.TException;
import com.norvevo.thrift.protocol.TField;
import com.norvevo.thrift.protocol.TList;
import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.protocol.TProtocolUtil;
import com.norvevo.thrift.protocol.TStruct;
import com.norvevo.thrift.protocol.TType;
import com.velrivel.rpc.tcp.exception.WriteStructException;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 对序列化的特化封装
 * 
 */
public abstract class Codec {

	/**
	 * 获得字段ID映射
	 * 
	 * @return
	 */
	protected HashMap<Short, Field> getFieldIdMapping(Object obj) {
		// Keys are RpcField ids; fields with no annotation or with an id of zero or less are left
		// out, and a later field with the same id replaces an earlier one.
		HashMap<Short, Field> rpcFields = new HashMap<Short, Field>();
		// getDeclaredFields covers only the runtime class itself, so annotated fields inherited
		// from a superclass are never serialized.
		Field[] fields = obj.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			RpcField rf = f.getAnnotation(RpcField.class);
			if (rf == null || rf.id() <= 0) {
				continue;
			}
			rpcFields.put(rf.id(), f);
		}
		return rpcFields;
	}

	/**
	 * 读取基础数据类型
	 * 
	 * @param iprot
	 * @param type
	 * @param resultType
	 * @return
	 * @throws TException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws IntrospectionException
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	protected Object readPrimitive(TProtocol iprot, byte type, Class<?> resultType) throws TException,
			InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			IntrospectionException {
		switch (type) {
		// VOID consumes nothing from the protocol and yields null.
		case 1:// VOID
			return null;
		case TType.BOOL:
			return iprot.readBool();
		case TType.BYTE:
			return iprot.readByte();

		case TType.DOUBLE:
			return iprot.readDouble();

		case TType.I16:
			return iprot.readI16();

		case TType.I32:
			return iprot.readI32();

		case TType.I64:
			return iprot.readI64();

		case TType.STRING:
			return iprot.readString();

		case 13:// MAP
			throw new TException("Does not support");
		case 14:// SET
			throw new TException("Does not support");
		case TType.LIST:
		{
			// Element decoding follows the local array type, not the element type in the list
			// header, so resultType must be an array class; for an int[][], the loop sees
			// component int[] and recurses with it.
			TList list = iprot.readListBegin();
			ArrayList<Object> reLst = new ArrayList<Object>(list.size);
			byte eleType = TypeAdapter.getCode(resultType.getComponentType());
			for (int i = 0; i < list.size; i++) {
				if (eleType == TType.STRUCT) {
					// A struct element is built with the component class's no-argument constructor
					// and filled by readStruct, matching the bare structs that writePrimitive
					// writes for each element.
					Object value = resultType.getComponentType().newInstance();
					readStruct(iprot, value);
					reLst.add(value);
				} else {
					Object value = null;
					// A nested list needs the component class so the next level can take its own
					// component type; scalar reads ignore the class argument.
					if (eleType == TType.LIST) {
						value = readPrimitive(iprot, eleType, resultType.getComponentType());
					} else {
						value = readPrimitive(iprot, eleType, resultType);
					}
					reLst.add(value);
				}
			}
			iprot.readListEnd();
			return TypeAdapter.convertToArray(reLst, resultType.getComponentType());
		}
		case 16:// ENUM
			throw new TException("Does not support");

		// STOP and unknown codes are skipped and yield null, whereas writePrimitive throws for
		// them.
		case TType.STOP:
		default:
			TProtocolUtil.skip(iprot, type);
			break;
		}
		return null;
	}

	/**
	 * 读取结构体
	 * 
	 * @param iprot
	 * @param result
	 * @throws TException
	 * @throws IntrospectionException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	protected void readStruct(TProtocol iprot, Object result) throws TException, IntrospectionException,
			InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// The id-to-field map is rebuilt on every call, including for each nested struct and each
		// struct list element.
		HashMap<Short, Field> fields = getFieldIdMapping(result);
		iprot.readStructBegin();
		while (true) {
			TField schemeField = iprot.readFieldBegin();
			if (schemeField.type == TType.STOP) {
				break;
			}

			// A field id the local class does not declare, e.g. one a newer peer added, is skipped.
			if (fields.containsKey(schemeField.id)) {
				Field field = fields.get(schemeField.id);
				Class<?> fieldType = field.getType();
				// PropertyDescriptor needs a standard getter and setter for the field name on the
				// object's class; otherwise IntrospectionException aborts the whole read.
				PropertyDescriptor proDes = new PropertyDescriptor(field.getName(), result.getClass());
				// The wire type, not the local field type, picks the branch, so the setter must
				// accept whatever that decoder returns.
				switch (schemeField.type) {
				case TType.STRUCT:
					// pojo
					if (fieldType.getSuperclass() != null) {
						Object instance = fieldType.newInstance();
						readStruct(iprot, instance);
						proDes.getWriteMethod().invoke(result, instance);
					} else {
						TProtocolUtil.skip(iprot, schemeField.type);
					}

					break;
				default:
					Object value = readPrimitive(iprot, schemeField.type, fieldType);
					proDes.getWriteMethod().invoke(result, value);
					break;
				}
			} else {
				TProtocolUtil.skip(iprot, schemeField.type);
			}
			// This runs after both the matched path and the skipped path, which keeps the protocol
			// aligned for the next readFieldBegin.
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();
	}

	/**
	 * 写入结构体
	 * 
	 * @param oprot
	 * @param param
	 * @throws TException
	 * @throws IntrospectionException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	protected void writeStruct(TProtocol oprot, Object param) throws TException, IntrospectionException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// A null object, or a class that TypeAdapter.checkRpcType rejects, fails before anything
		// is written.
		if (param == null || !TypeAdapter.checkRpcType(param.getClass())) {
			throw new TException("The serialized object cannot be null and must implement RpcSerializable");
		}

		HashMap<Short, Field> fields = getFieldIdMapping(param);

		// An object with no RpcField ids throws WriteStructException instead of producing an empty
		// struct.
		if (fields.size() == 0) {
			throw new WriteStructException("Not found RpcField");
		}

		oprot.writeStructBegin(new TStruct(param.getClass().getSimpleName()));

		// Fields go out in HashMap iteration order; readStruct matches by id, so the order on the
		// wire carries no meaning.
		Iterator<Map.Entry<Short, Field>> iter = fields.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Short, Field> entry = iter.next();
			Field field = entry.getValue();
			if (field == null) {
				break;
			}
			PropertyDescriptor proDes = new PropertyDescriptor(field.getName(), param.getClass());
			// The declared local type picks the code; non-struct values go to writePrimitive,
			// which writes its own field header.
			byte ttype = TypeAdapter.getCode(field.getType());
			switch (ttype) {
			case TType.STRUCT:
				// A null nested struct is not skipped the way primitives are: its field header is
				// written, and then the recursive call throws TException.
				Object value = proDes.getReadMethod().invoke(param);
				oprot.writeFieldBegin(new TField(field.getName(), ttype, entry.getKey()));
				writeStruct(oprot, value);
				oprot.writeFieldEnd();
				break;
			default:
				writePrimitive(oprot, proDes.getReadMethod().invoke(param), ttype, entry.getKey());
				break;
			}
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	/**
	 * 写入基础类型
	 * 
	 * @param oprot
	 * @param result
	 * @param type
	 * @param id
	 * @throws TException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws IntrospectionException
	 */
	@SuppressWarnings("unchecked")
	protected void writePrimitive(TProtocol oprot, Object result, byte type, short id) throws TException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException, IntrospectionException {
		// A null value, such as a struct property left unset, writes no field; the reader leaves it null.
		if (result == null) {
			return;
		}
		// Each cast unboxes, so the runtime class must be the matching wrapper, such as Integer
		// under I32; a Long there throws ClassCastException.
		switch (type) {
		case 1:// VOID
			break;
		case TType.BOOL:
			// Every field is named para; readStruct identifies it only by the type and id.
			oprot.writeFieldBegin(new TField("para", TType.BOOL, id));
			oprot.writeBool((boolean) result);
			oprot.writeFieldEnd();
			break;
		case TType.BYTE:
			oprot.writeFieldBegin(new TField("para", TType.BYTE, id));
			oprot.writeByte((byte) result);
			oprot.writeFieldEnd();
			break;

		case TType.DOUBLE:
			oprot.writeFieldBegin(new TField("para", TType.DOUBLE, id));
			oprot.writeDouble((double) result);
			oprot.writeFieldEnd();
			break;

		case TType.I16:
			oprot.writeFieldBegin(new TField("para", TType.I16, id));
			oprot.writeI16((short) result);
			oprot.writeFieldEnd();
			break;

		case TType.I32:
			oprot.writeFieldBegin(new TField("para", TType.I32, id));
			oprot.writeI32((int) result);
			oprot.writeFieldEnd();
			break;

		case TType.I64:
			oprot.writeFieldBegin(new TField("para", TType.I64, id));
			oprot.writeI64((long) result);
			oprot.writeFieldEnd();
			break;

		case TType.STRING:
			oprot.writeFieldBegin(new TField("para", TType.STRING, id));
			oprot.writeString((String) result);
			oprot.writeFieldEnd();
			break;

		case 13:// MAP
			throw new TException("Does not support");
		case 14:// SET
			throw new TException("Does not support");
		case TType.LIST:
		{
			// The element code comes from the runtime array's component class; for example, a
			// three-element array whose component maps to I32 writes a LIST field header, a list
			// header (I32, 3), three bare i32 values, and then the list and field ends.
			Class<?> ele = result.getClass().getComponentType();
			byte eleType = TypeAdapter.getCode(ele);
			ArrayList<Object> lst = TypeAdapter.convertToList(result);
			oprot.writeFieldBegin(new TField("para", TType.LIST, id));
			oprot.writeListBegin(new TList(eleType, lst.size()));
			for (Object item : lst) {
				if (eleType == TType.STRUCT) {
					writeStruct(oprot, item);
				} else {
					writePrimitiveNoTag(oprot, item, eleType);
				}
			}
			oprot.writeListEnd();
			oprot.writeFieldEnd();
		}
			break;
		case 16:// ENUM
			throw new TException("Does not support");

		// STOP and unknown codes throw here, while the reader skips them.
		case TType.STOP:
		default:
			throw new TException("An unsupported data type");
		}

	}

	/**
	 * 写入基础类型（不写入ID）
	 * 
	 * @param oprot
	 * @param result
	 * @param type
	 * @throws TException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws IntrospectionException
	 */
	@SuppressWarnings("unchecked")
	private void writePrimitiveNoTag(TProtocol oprot, Object result, byte type) throws TException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException, IntrospectionException {
		// Elements must be non-null, because a null reaches a cast or getClass and throws
		// NullPointerException.
		switch (type) {
		case 1:// VOID
			break;
		case TType.BOOL:
			oprot.writeBool((boolean) result);
			break;
		case TType.BYTE:
			oprot.writeByte((byte) result);
			break;

		case TType.DOUBLE:
			oprot.writeDouble((double) result);
			break;

		case TType.I16:
			oprot.writeI16((short) result);
			break;

		case TType.I32:
			oprot.writeI32((int) result);
			break;

		case TType.I64:
			oprot.writeI64((long) result);
			break;

		case TType.STRING:
			oprot.writeString((String) result);
			break;

		case 13:// MAP
			throw new TException("Does not support");
		case 14:// SET
			throw new TException("Does not support");
		// Nested arrays recurse with the inner component's code and write a list header but no
		// field header, which matches the reader's recursion.
		case TType.LIST:
		{
			Class<?> ele = result.getClass().getComponentType();
			byte eleType = TypeAdapter.getCode(ele);
			ArrayList<Object> lst = TypeAdapter.convertToList(result);
			oprot.writeListBegin(new TList(eleType, lst.size()));
			for (Object item : lst) {
				if (eleType == TType.STRUCT) {
					writeStruct(oprot, item);
				} else {
					writePrimitiveNoTag(oprot, item, eleType);
				}
			}
			oprot.writeListEnd();
		}
			break;
		case 16:// ENUM
			throw new TException("Does not support");

		case TType.STOP:
		default:
			throw new TException("An unsupported data type");
		}

	}
}
