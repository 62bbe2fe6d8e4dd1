/*
 * Maps Java classes onto the Thrift wire types used by the request and response codecs. getCode
 * picks the type code written for a value, checkRpcType decides which classes may travel at all,
 * and getWrap builds the default object a decoded result starts from. convertToList and
 * convertToArray turn arrays into element lists and back, boxing primitive elements one way and
 * parsing their text the other.
 */
package com.velrivel.rpc.serialize;

import com.norvevo.thrift.TException;
import com.norvevo.thrift.protocol.TType;
import com.velrivel.rpc.tcp.exception.NotFoundWrapObjectException;
import com.velrivel.rpc.tcp.exception.NotSupportedException;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class TypeAdapter {

	/**
	 * Gives zero or false for the six listed primitives, a zero-length array when the component
	 * type passes checkRpcType, and otherwise a fresh instance of an accepted class, which needs
	 * an accessible no-argument constructor.
	 */
	public final static Object getWrap(Class<?> clz) throws NotFoundWrapObjectException, InstantiationException, IllegalAccessException, NotSupportedException {

		if (clz == null) {
			return null;
		}

		if (clz.isPrimitive()) {
			if (clz.getSimpleName().equals("int")) {
				return Integer.valueOf(0);
			} else if (clz.getSimpleName().equals("boolean")) {
				return Boolean.valueOf(false);
			} else if (clz.getSimpleName().equals("byte")) {
				return Byte.valueOf((byte)0);
			} else if (clz.getSimpleName().equals("short")) {
				return Short.valueOf((short)0);
			} else if (clz.getSimpleName().equals("long")) {
				return Long.valueOf(0);
			} else if (clz.getSimpleName().equals("double")) {
				return Double.valueOf(0);
			}
			throw new NotFoundWrapObjectException(String.format("Unable to find %s wrap type", clz.getSimpleName()));
		}

		if (clz.isArray()) {
			// checkRpcType accepts every array, so int[][] yields new int[0][] without further
			// checks.
			if (checkRpcType(clz.getComponentType())) {
				return Array.newInstance(clz.getComponentType(), 0);
			}
			throw new NotSupportedException();

		} else if (clz.getName().startsWith("java.lang.")) {
			// This test runs before checkRpcType, so String or Integer get a plain Object rather
			// than a value of their own class.
			return new Object();
		}
		if (checkRpcType(clz)) {
			return clz.newInstance();
		}
		throw new NotSupportedException();
	}

	/**
	 * Accepts every primitive, any array whatever its elements, String, Void and the six listed
	 * boxed types, plus classes that declare RpcSerializable themselves.
	 */
	public static boolean checkRpcType(Class<?> clz) {
		if (clz.isPrimitive()) {
			return true;
		} else if (clz.isArray()) {
			return true;
		} else if (clz.getName().equals("java.lang.String")) {
			return true;
		} else if (clz.getName().equals("java.lang.Integer")) {
			return true;
		} else if (clz.getName().equals("java.lang.Boolean")) {
			return true;
		} else if (clz.getName().equals("java.lang.Byte")) {
			return true;
		} else if (clz.getName().equals("java.lang.Short")) {
			return true;
		} else if (clz.getName().equals("java.lang.Long")) {
			return true;
		} else if (clz.getName().equals("java.lang.Double")) {
			return true;
		} else if (clz.getName().equals("java.lang.Void")) {
			return true;
		}
		// Only interfaces the class itself declares are seen, so a subclass of an implementing
		// class, or a class reaching RpcSerializable through another interface, returns false.
		Type[] iface = clz.getGenericInterfaces();
		for (int i = 0; i < iface.length; i ++) {
			if (iface[i] instanceof Class) {
				if (((Class)iface[i]).getName().equals("com.velrivel.rpc.serialize.RpcSerializable")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Primitive elements are rebuilt by parsing each element's toString, so a Long 7 becomes int
	 * 7, but 300 for byte or 7.0 for int throws NumberFormatException; for boolean any text other
	 * than true, in any case, gives false.
	 */
	public static Object convertToArray(ArrayList<Object> lst, Class<?> type) throws NotFoundWrapObjectException {
		if (type.isPrimitive()) {
			if (type.getSimpleName().equals("int")) {
				int[] array = new int[lst.size()];
				for (int i = 0; i < lst.size(); i ++) {
					array[i] = Integer.valueOf(lst.get(i).toString());
				}
				return array;

			} else if (type.getSimpleName().equals("boolean")) {
				boolean[] array = new boolean[lst.size()];
				for (int i = 0; i < lst.size(); i ++) {
					array[i] = Boolean.valueOf(lst.get(i).toString());
				}
				return array;

			} else if (type.getSimpleName().equals("byte")) {
				byte[] array = new byte[lst.size()];
				for (int i = 0; i < lst.size(); i ++) {
					array[i] = Byte.valueOf(lst.get(i).toString());
				}
				return array;

			} else if (type.getSimpleName().equals("short")) {
				short[] array = new short[lst.size()];
				for (int i = 0; i < lst.size(); i ++) {
					array[i] = Short.valueOf(lst.get(i).toString());
				}
				return array;

			} else if (type.getSimpleName().equals("long")) {
				long[] array = new long[lst.size()];
				for (int i = 0; i < lst.size(); i ++) {
					array[i] = Long.valueOf(lst.get(i).toString());
				}
				return array;

			} else if (type.getSimpleName().equals("double")) {
				double[] array = new double[lst.size()];
				for (int i = 0; i < lst.size(); i ++) {
					array[i] = Double.valueOf(lst.get(i).toString());
				}
				return array;
			}
			throw new NotFoundWrapObjectException(String.format("Unable to find %s wrap type", type.getSimpleName()));

		} else if (type.getName().equals("java.lang.String")) {
			// Each element is stored as its toString, so a null element throws
			// NullPointerException.
			String[] array = new String[lst.size()];
			for (int i = 0; i < lst.size(); i ++) {
				array[i] = lst.get(i).toString();
			}
			return array;
		}
		// Other classes get an array of that class, e.g. Foo[] for Foo; an element of another
		// class throws ArrayStoreException.
		Object[] array = (Object[])Array.newInstance(type, lst.size());
		for (int i = 0; i < lst.size(); i ++) {
			array[i] = lst.get(i);
		}
		return array;
	}

	/**
	 * Arrays of the six listed primitive types have each element boxed into the list; a non-array
	 * throws TException.
	 */
	public static ArrayList<Object> convertToList(Object obj) throws TException {
		if (!obj.getClass().isArray()) {
			throw new TException("Cannot be converted to a lis");
		}
		ArrayList<Object> array = new ArrayList<Object>();
		if (obj instanceof int[]) {
			int[] arr = (int[])obj;
			for (int i = 0; i < arr.length; i ++) {
				array.add(arr[i]);
			}
			return array;
		} else if (obj instanceof boolean[]) {
			boolean[] arr = (boolean[])obj;
			for (int i = 0; i < arr.length; i ++) {
				array.add(arr[i]);
			}
			return array;
		} else if (obj instanceof byte[]) {
			byte[] arr = (byte[])obj;
			for (int i = 0; i < arr.length; i ++) {
				array.add(arr[i]);
			}
			return array;
		} else if (obj instanceof short[]) {
			short[] arr = (short[])obj;
			for (int i = 0; i < arr.length; i ++) {
				array.add(arr[i]);
			}
			return array;
		} else if (obj instanceof long[]) {
			long[] arr = (long[])obj;
			for (int i = 0; i < arr.length; i ++) {
				array.add(arr[i]);
			}
			return array;
		} else if (obj instanceof double[]) {
			double[] arr = (double[])obj;
			for (int i = 0; i < arr.length; i ++) {
				array.add(arr[i]);
			}
			return array;
		}
		// An array of a reference type has its elements added unchanged, nulls and nested arrays
		// included.
		Object[] arr = (Object[])obj;
		for (int i = 0; i < arr.length; i ++) {
			array.add(arr[i]);
		}
		return array;
	}

	// maps a Java type to its wire type code
	public final static byte getCode(Class<?> clz) throws NotSupportedException {
		// Codes are Thrift TType values, 1 being void. A primitive and its boxed class share a
		// code. An unlisted primitive throws RuntimeException.
		if (clz.isPrimitive()) {
			if (clz.getSimpleName().equals("int")) {
				return TType.I32;
			} else if (clz.getSimpleName().equals("boolean")) {
				return TType.BOOL;
			} else if (clz.getSimpleName().equals("byte")) {
				return TType.BYTE;
			} else if (clz.getSimpleName().equals("short")) {
				return TType.I16;
			} else if (clz.getSimpleName().equals("long")) {
				return TType.I64;
			} else if (clz.getSimpleName().equals("double")) {
				return TType.DOUBLE;
			}
			throw new RuntimeException("Dose not support");
		}
		// Any array is a list on the wire, whatever its element type.
		if (clz.isArray()) {
			return TType.LIST;
		} else if (clz.getName().equals("java.lang.String")) {
			return TType.STRING;
		} else if (clz.getName().equals("java.lang.Integer")) {
			return TType.I32;
		} else if (clz.getName().equals("java.lang.Boolean")) {
			return TType.BOOL;
		} else if (clz.getName().equals("java.lang.Byte")) {
			return TType.BYTE;
		} else if (clz.getName().equals("java.lang.Short")) {
			return TType.I16;
		} else if (clz.getName().equals("java.lang.Long")) {
			return TType.I64;
		} else if (clz.getName().equals("java.lang.Double")) {
			return TType.DOUBLE;
		} else if (clz.getName().equals("java.lang.Void")) {
			// The same code RpcResponse writes for a null result, a field with no value.
			return 1;
		}
		// The boxed types and String are matched above first, since checkRpcType accepts them too
		// and they would otherwise become STRUCT; here only RpcSerializable classes pass.
		if (checkRpcType(clz)) {
			return TType.STRUCT;
		}
		throw new NotSupportedException();
	}
}
