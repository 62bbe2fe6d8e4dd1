/*
 * Maps annotated Java objects to and from a Thrift protocol stream by reflection. Each object's
 * own declared fields that carry an RpcField id above zero form an id-to-field map. writeStruct
 * walks that map and emits each value through its bean getter, while readStruct reads fields off
 * the wire, looks each id up and stores values through the bean setter. Scalars, strings and
 * arrays go through readPrimitive and writePrimitive, with arrays becoming Thrift lists whose
 * elements are nested structs or further values written untagged by writePrimitiveNoTag.
 * Subclasses build encode and decode on these helpers.
 */
package com.velrivel.rpc.tcp;

import com.norvevo.thrift.TException;
import com.norvevo.thrift.protocol.TField;
import com.norvevo.thrift.protocol.TList;
import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.protocol.TProtocolUtil;
import com.norvevo.thrift.protocol.TStruct;
import com.norvevo.thrift.protocol.TType;
import com.velrivel.rpc.serialize.RpcField;
import com.velrivel.rpc.serialize.TypeAdapter;
import com.velrivel.rpc.tcp.exception.WriteStructException;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@Deprecated
public abstract class BaseTransaction {

	/**
	 * Only fields declared on the object's exact class are seen, not inherited ones. Fields whose
	 * id is zero or negative are left out, and when two fields share an id only one survives,
	 * since put replaces the earlier entry.
	 */
	protected HashMap<Short, Field> getFieldIdMapping(Object obj) {
		HashMap<Short, Field> rpcFields = new HashMap<Short, Field>();
		Field[] fields = obj.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			RpcField rf = f.getAnnotation(RpcField.class);
			if (rf != null && rf.id() > 0) {
				rpcFields.put(rf.id(), f);
			}
		}
		return rpcFields;
	}

	/**
	 * 读取基本类型的参数
	 * 
	 * @param iprot
	 *            协议对象
	 * @param type
	 *            TType,数据类型
	 * @return Object类型
	 * @throws TException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws IntrospectionException
	 */
	protected Object readPrimitive(TProtocol iprot, byte type, Class<?> resultType) throws TException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, IntrospectionException {

		// The wire type picks the branch, and resultType matters only for lists, where it must be
		// an array class whose component type decides how each element is read. A type code of 1
		// consumes nothing and yields null, and any code not listed, STRUCT included, is skipped
		// on the stream and yields null.
		switch (type) {
		case 1:
			return null;
		case TType.BOOL:
			return iprot.readBool();
		case TType.BYTE:
			return iprot.readByte();
		case TType.I16:
			return iprot.readI16();
		case TType.I32:
			return iprot.readI32();
		case TType.I64:
			return iprot.readI64();
		case TType.DOUBLE:
			return iprot.readDouble();
		case TType.STRING:
			return iprot.readString();
		case 13:
			// 不支持该类型
			throw new TException("Does not support");
		case 14:
			// 不支持该类型
			throw new TException("Does not support");
		case TType.LIST:
			// list 里面的参数可能是基本类型、数组、对象
			TList list = iprot.readListBegin();
			if (list.size < 0) {
				throw new TException("Negative list size: " + list.size);
			}
			// The initial capacity is capped so a large size in the header cannot preallocate a
			// huge list: a header claiming 1,000,000,000 elements starts with 10,485,760 slots
			// under the default config, and the list grows only as elements are actually read.
			ArrayList<Object> reLst = new ArrayList<Object>(Math.min(list.size, GlobalSystemConfig.maxRequestSize));
			for (int i = 0; i < list.size; i++) {
				Object value = null;
				// The element type comes from the declared array component, not from the element
				// type in the list header, so the Java array type must match what the peer wrote.
				// When the component maps to a list code, the recursive call receives the
				// component type, so each nesting level reads its own components.
				byte eleType = TypeAdapter.getCode(resultType.getComponentType());
				if (eleType == TType.STRUCT) {
					// list 中的元素是对象的处理
					Object tmpResult = resultType.getComponentType().newInstance();
					readStruct(iprot, tmpResult);
					value = tmpResult;
				} else if (eleType == TType.LIST) {
					value = readPrimitive(iprot, eleType, resultType.getComponentType());
				} else {
					value = readPrimitive(iprot, eleType, resultType);
				}
				reLst.add(value);
			}
			iprot.readListEnd();
			// The collected boxed values are turned back into an array of the component type, so
			// readStruct can pass the result straight to an array-typed setter.
			return TypeAdapter.convertToArray(reLst, resultType.getComponentType());
		case 16:
			// 不支持该类型
			throw new TException("Does not support");
		default:
			TProtocolUtil.skip(iprot, type);
			return null;
		}
	}

	/**
	 * struct的反序列化
	 * @param iprot
	 * @param result
	 * @throws TException
	 * @throws IntrospectionException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	protected void readStruct(TProtocol iprot, Object result) throws TException, IntrospectionException, InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Fields are read until the STOP marker and matched by id rather than by position, so
		// field order on the wire does not matter, and fields absent from the stream keep their
		// current values on the target.
		HashMap<Short, Field> fields = getFieldIdMapping(result);
		iprot.readStructBegin();
		while (true) {
			TField schemeField = iprot.readFieldBegin();
			if (schemeField.type == TType.STOP) {
				break;
			}
			// A field id with no RpcField here, e.g. one a newer peer added, is skipped.
			if (!fields.containsKey(schemeField.id)) {
				TProtocolUtil.skip(iprot, schemeField.type);
				iprot.readFieldEnd();
			} else {
				Field field = fields.get(schemeField.id);
				Class<?> fieldType = field.getType();
				// PropertyDescriptor needs a bean getter and setter named after the field, so an
				// annotated field lacking either makes introspection throw before any of its value
				// is read.
				PropertyDescriptor proDes = new PropertyDescriptor(field.getName(), result.getClass());
				switch (schemeField.type) {
				case TType.STRUCT:
					// A declared type with no superclass, such as an interface, a primitive or
					// Object itself, gets no instance here, so the nested struct is skipped and
					// the field keeps its value.
					if (fieldType.getSuperclass() != null) {
						Object instance = fieldType.newInstance();
						readStruct(iprot, instance);
						proDes.getWriteMethod().invoke(result, instance);
					} else {
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				default:
					// Non-struct fields go through readPrimitive with the field's declared type,
					// so an array field receives the converted array, and a wire value with an
					// unlisted type code is skipped and the setter is called with null.
					Object value = readPrimitive(iprot, schemeField.type, fieldType);
					proDes.getWriteMethod().invoke(result, value);
					break;
				}
				iprot.readFieldEnd();
			}
		}
		iprot.readStructEnd();
	}

	/**
	 * 序列化对象
	 * 
	 * @param oprot
	 * @param param
	 * @throws TException
	 * @throws IntrospectionException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	protected void writeStruct(TProtocol oprot, Object param) throws TException, IntrospectionException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		// Only non-null objects that TypeAdapter.checkRpcType accepts are written, so a null
		// nested struct field fails here through the recursive call instead of being left out.
		if (param != null && TypeAdapter.checkRpcType(param.getClass())) {

			HashMap<Short, Field> fields = getFieldIdMapping(param);
			// An accepted object with no RpcField-annotated fields is rejected instead of
			// producing an empty struct.
			if (fields.size() == 0) {
				throw new WriteStructException("Not found RpcField");
			}
			oprot.writeStructBegin(new TStruct(param.getClass().getSimpleName()));
			// Entries come out in HashMap order, not sorted by id, which is harmless because
			// readStruct matches fields by id.
			Iterator<Map.Entry<Short, Field>> iter = fields.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Short, Field> entry = iter.next();
				Field field = entry.getValue();
				if (field == null) {
					break;
				}
				PropertyDescriptor proDes = new PropertyDescriptor(field.getName(), param.getClass());
				// The wire type is derived from the field's declared type, not from the runtime
				// value, and the map key becomes the Thrift field id.
				byte ttype = TypeAdapter.getCode(field.getType());
				switch (ttype) {
				case TType.STRUCT:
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
			// This STOP marker is what ends the read loop in readStruct on the receiving side.
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		} else {
			throw new TException("The serialized object cannot be null and must inherit RpcSerializable");
		}
	}

	/**
	 * 序列化基本类型
	 * 
	 * @param oprot
	 *            协议对象
	 * @param result
	 *            调用结果
	 * @param type
	 *            数据类型
	 * @throws TException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws IntrospectionException
	 */
	@SuppressWarnings("unchecked")
	protected void writePrimitive(TProtocol oprot, Object result, byte type, short id) throws TException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, IntrospectionException {
		// Numbers and booleans are written by parsing result.toString(), so a boxed value of the
		// matching type round-trips, e.g. Integer 42 becomes "42" and then writeI32(42). A null
		// number or boolean throws here; a null list writes no field, and a null string is written as
		// an empty string.
		switch (type) {
		// A type code of 1 writes neither a field header nor a value, so the field is simply
		// absent on the wire.
		case 1:
			break;
		case TType.BOOL:
			oprot.writeFieldBegin(new TField("para", TType.BOOL, id));
			oprot.writeBool(Boolean.valueOf(result.toString()));
			oprot.writeFieldEnd();
			break;
		case TType.BYTE:
			oprot.writeFieldBegin(new TField("para", TType.BYTE, id));
			oprot.writeByte(Byte.valueOf(result.toString()));
			oprot.writeFieldEnd();
			break;
		case TType.I16:
			oprot.writeFieldBegin(new TField("para", TType.I16, id));
			oprot.writeI16(Short.valueOf(result.toString()));
			oprot.writeFieldEnd();
			break;
		case TType.I32:
			oprot.writeFieldBegin(new TField("para", TType.I32, id));
			oprot.writeI32(Integer.valueOf(result.toString()));
			oprot.writeFieldEnd();
			break;
		case TType.I64:
			oprot.writeFieldBegin(new TField("para", TType.I64, id));
			oprot.writeI64(Long.valueOf(result.toString()));
			oprot.writeFieldEnd();
			break;
		case TType.DOUBLE:
			oprot.writeFieldBegin(new TField("para", TType.DOUBLE, id));
			oprot.writeDouble(Double.valueOf(result.toString()));
			oprot.writeFieldEnd();
			break;
		case TType.STRING:
			oprot.writeFieldBegin(new TField("para", TType.STRING, id));
			oprot.writeString(result == null ? "" : (String) result);
			oprot.writeFieldEnd();
			break;
		case TType.LIST:
			if (result == null) {
				break;
			}
			// The list header carries the element code of the runtime array's component type and
			// the element count. For example, a String[] with two entries gives a header of STRING
			// and 2, followed by two untagged strings.
			Class<?> ele = result.getClass().getComponentType();
			byte eleType = TypeAdapter.getCode(ele);
			ArrayList<Object> lst = TypeAdapter.convertToList(result);
			oprot.writeFieldBegin(new TField("para", TType.LIST, id));
			oprot.writeListBegin(new TList(eleType, lst.size()));
			for (Object item : lst) {
				if (eleType == TType.STRUCT) {
					// list 中的元素是对象的处理
					writeStruct(oprot, item);
				} else {
					writePrimitiveNoTag(oprot, item, eleType);
				}
			}
			oprot.writeListEnd();
			oprot.writeFieldEnd();
			break;
		case 16:
			// 不支持该类型
			throw new TException("Does not support");
		case 13:
			// 不支持该类型
			throw new TException("Does not support");
		case 14:
			// 不支持该类型
			throw new TException("Does not support");
		default:
			throw new TException("An unsupported data type");
		}
	}

	// 写不带字段标识的参数
	private void writePrimitiveNoTag(TProtocol oprot, Object result, byte type) throws TException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, IntrospectionException {
		// This mirrors writePrimitive but writes bare values with no field header, which is how
		// list elements are laid out. Nested arrays recurse, so each level writes its own list
		// header.
		switch (type) {
		case 1:
			break;
		case TType.BOOL:
			oprot.writeBool(Boolean.valueOf(result.toString()));
			break;
		case TType.BYTE:
			oprot.writeByte(Byte.valueOf(result.toString()));
			break;
		case TType.I16:
			oprot.writeI16(Short.valueOf(result.toString()));
			break;
		case TType.I32:
			oprot.writeI32(Integer.valueOf(result.toString()));
			break;
		case TType.I64:
			oprot.writeI64(Long.valueOf(result.toString()));
			break;
		case TType.DOUBLE:
			oprot.writeDouble(Double.valueOf(result.toString()));
			break;
		case TType.STRING:
			oprot.writeString((String) result);
			break;
		case TType.LIST:
			// list 里面的参数可能是基本类型、数组、对象
			Class<?> ele = result.getClass().getComponentType();
			byte eleType = TypeAdapter.getCode(ele);
			ArrayList<Object> lst = TypeAdapter.convertToList(result);
			oprot.writeListBegin(new TList(eleType, lst.size()));
			for (Object item : lst) {
				if (eleType == TType.STRUCT) {
					// list 中的元素是对象的处理
					writeStruct(oprot, item);
				} else {
					writePrimitiveNoTag(oprot, item, eleType);
				}
			}
			oprot.writeListEnd();
			break;
		case 16:
			// 不支持该类型
			throw new TException("Does not support");
		case 13:
			// 不支持该类型
			throw new TException("Does not support");
		case 14:
			// 不支持该类型
			throw new TException("Does not support");
		default:
			throw new TException("An unsupported data type");
		}
	}

	/**
	 * 序列化
	 * 
	 * @throws Exception
	 */
	protected abstract void encode() throws Exception;

	/**
	 * 反序列化
	 * 
	 * @throws Exception
	 */
	protected abstract void decode() throws Exception;

}
