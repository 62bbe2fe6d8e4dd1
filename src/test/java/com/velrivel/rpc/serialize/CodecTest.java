/*
 * Round-trips RpcRequest and RpcResponse bodies through their binary frame and checks what decode
 * gives back. Each test encodes a message, passes its body through overTheWire, and decodes with
 * the parameter types a receiver would declare. The cases cover mixed argument kinds, extra and
 * unknown fields, nulls, empty strings, exceptions and refused input.
 */
package com.velrivel.rpc.serialize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvevo.thrift.TApplicationException;
import com.norvevo.thrift.TException;
import com.norvevo.thrift.protocol.TField;
import com.norvevo.thrift.protocol.TProtocol;
import com.norvevo.thrift.protocol.TStruct;
import com.norvevo.thrift.protocol.TType;
import com.velrivel.rpc.tcp.Fixtures;
import com.velrivel.rpc.tcp.Fixtures.Payload;
import com.velrivel.rpc.tcp.exception.NotSupportedException;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class CodecTest {

	/**
	 * Sends the body through its wire form, as a connection does: the frame length is read off first.
	 */
	private static RpcBody overTheWire(RpcBody body) throws TException {
		ByteBuffer frame = body.toBinary();
		// The first int of the frame must equal the number of bytes after it; for example, a
		// 60-byte frame starts with 56. getInt also moves the position past the prefix, so
		// fromBuffer starts at the body.
		assertEquals(frame.limit() - 4, frame.getInt());
		return RpcBody.fromBuffer(frame);
	}

	@Test
	void requestArgumentsComeBack() throws Exception {
		ExtendsMessage ext = new ExtendsMessage();
		ext.setFromService("from");
		RpcRequest sent = new RpcRequest();
		// Sends one argument of each kind: a boxed int, a string, an int array and a struct.
		sent.setArgs(new Object[] { 7, "text", new int[] { 1, 2 }, Fixtures.payload("n", "x", "y") });
		// The method name, the seqid and the extension message all go into the head, and the test
		// reads all three back.
		sent.encode(ext, "calc.combine", 42);

		RpcRequest got = new RpcRequest();
		got.setBody(overTheWire(sent.getBody()));
		// Types are given in argument order. The primitive int comes back boxed, so args[0] equals
		// 7.
		got.decode(new Class<?>[] { int.class, String.class, int[].class, Payload.class });

		assertEquals("calc.combine", got.getBody().getHead().getServiceMethodName());
		assertEquals(42, got.getBody().getHead().getSeqid());
		assertEquals("from", got.getBody().getHead().getExts().getFromService());
		Object[] args = got.getArgs();
		assertEquals(7, args[0]);
		assertEquals("text", args[1]);
		assertArrayEquals(new int[] { 1, 2 }, (int[]) args[2]);
		assertEquals("n", ((Payload) args[3]).getName());
		assertArrayEquals(new String[] { "x", "y" }, ((Payload) args[3]).getTags());
	}

	@Test
	void argumentsBeyondTheDeclaredOnesAreSkipped() throws Exception {
		RpcRequest sent = new RpcRequest();
		// Four values are sent but only one type is declared, so decode keeps the first and must
		// step over a struct, a string array and a double.
		sent.setArgs(new Object[] { 5, Fixtures.payload("skipped", "a"), new String[] { "b" }, 2.5 });
		// A null extension message is accepted by encode.
		sent.encode(null, "m", 1);

		RpcRequest got = new RpcRequest();
		got.setBody(overTheWire(sent.getBody()));
		got.decode(new Class<?>[] { int.class });
		// The result has the declared length of one, not the four values sent.
		assertArrayEquals(new Object[] { 5 }, got.getArgs());
	}

	@Test
	void structResultComesBack() throws Exception {
		RpcResponse sent = new RpcResponse();
		sent.setResult(Fixtures.payload("r", "t"));
		sent.encode(null, "calc.get", 3);

		RpcResponse got = new RpcResponse();
		got.setBody(overTheWire(sent.getBody()));
		// A response is decoded with a single type, the type of its result.
		got.decode(new Class<?>[] { Payload.class });
		assertEquals("r", ((Payload) got.getResult()).getName());
		assertArrayEquals(new String[] { "t" }, ((Payload) got.getResult()).getTags());
	}

	@Test
	void emptyStringsComeBackAsEmptyStrings() throws Exception {
		RpcRequest sent = new RpcRequest();
		// Empty strings appear both as arguments and inside a struct, followed by a value that
		// must still be read in its place.
		sent.setArgs(new Object[] { "", Fixtures.payload("", "t"), "last" });
		sent.encode(null, "m", 1);
		RpcRequest got = new RpcRequest();
		got.setBody(overTheWire(sent.getBody()));
		got.decode(new Class<?>[] { String.class, Payload.class, String.class });
		assertEquals("", got.getArgs()[0]);
		assertEquals("", ((Payload) got.getArgs()[1]).getName());
		assertEquals("last", got.getArgs()[2]);

		RpcResponse result = new RpcResponse();
		result.setResult("");
		result.encode(null, "m", 2);
		RpcResponse back = new RpcResponse();
		back.setBody(overTheWire(result.getBody()));
		back.decode(new Class<?>[] { String.class });
		assertEquals("", back.getResult());
	}

	/**
	 * Payload as an older peer declares it, without the tags field.
	 */
	public static class OlderPayload implements RpcSerializable {
		@RpcField(id = 1)
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	@Test
	void nullsAndUnknownFieldsLeaveTheOtherValuesInPlace() throws Exception {
		RpcRequest sent = new RpcRequest();
		// The first Payload carries tags that OlderPayload lacks, and the second has null tags.
		// Neither these nor the null argument may shift the arguments after them.
		sent.setArgs(new Object[] { Fixtures.payload("n", "dropped"), null, Fixtures.payload("p", (String[]) null), "last" });
		sent.encode(null, "m", 1);

		RpcRequest got = new RpcRequest();
		got.setBody(overTheWire(sent.getBody()));
		// Decoding the first argument as OlderPayload must skip the tags field it does not
		// declare.
		got.decode(new Class<?>[] { OlderPayload.class, String.class, Payload.class, String.class });
		Object[] args = got.getArgs();
		assertEquals("n", ((OlderPayload) args[0]).getName());
		assertNull(args[1]);
		assertEquals("p", ((Payload) args[2]).getName());
		assertNull(((Payload) args[2]).getTags());
		assertEquals("last", args[3]);

		// a result as a newer peer writes it: a field this side does not know before the result
		TProtocol out = RpcBody.getOutProtocol();
		out.writeStructBegin(new TStruct("RpcResult"));
		out.writeFieldBegin(new TField("more", TType.STRING, (short) 1));
		out.writeString("unknown");
		out.writeFieldEnd();
		out.writeFieldBegin(new TField("para", TType.STRING, (short) 0));
		out.writeString("result");
		out.writeFieldEnd();
		out.writeFieldStop();
		out.writeStructEnd();
		RpcResponse newer = new RpcResponse();
		// Encoding an empty result gives a valid head; the body bytes are replaced on the next
		// lines.
		newer.setResult("");
		newer.encode(null, "m", 2);
		// Swaps the encoded body for the hand-written struct and keeps the head that encode made.
		newer.getBody().setBinary(out.getTransport().getBuffer());
		RpcResponse back = new RpcResponse();
		back.setBody(overTheWire(newer.getBody()));
		back.decode(new Class<?>[] { String.class });
		// Field 1 was skipped by its type and the result was read from field 0.
		assertEquals("result", back.getResult());
	}

	@Test
	void exceptionComesBackAsApplicationException() throws Exception {
		RpcResponse sent = new RpcResponse();
		sent.setResult("ignored");
		// With an exception set, the head's type becomes 3 and decode yields a
		// TApplicationException that carries the message.
		sent.setException(new IllegalStateException("disk full"));
		sent.encode(null, "calc.get", 4);

		RpcResponse got = new RpcResponse();
		got.setBody(overTheWire(sent.getBody()));
		assertEquals(3, got.getBody().getHead().getType());
		got.decode(new Class<?>[] { String.class });
		assertInstanceOf(TApplicationException.class, got.getException());
		assertTrue(got.getException().getMessage().contains("disk full"), got.getException().getMessage());
	}

	@Test
	void badInputIsRefused() throws Exception {
		RpcRequest unsupported = new RpcRequest();
		// A HashMap is not a supported argument type, so encode throws NotSupportedException.
		unsupported.setArgs(new Object[] { new HashMap<String, String>() });
		assertThrows(NotSupportedException.class, () -> unsupported.encode(null, "m", 1));

		// A buffer far too short to hold a body, so fromBuffer must throw a TException rather than
		// return.
		ByteBuffer truncated = ByteBuffer.allocate(8);
		truncated.putInt(100).rewind();
		assertThrows(TException.class, () -> RpcBody.fromBuffer(truncated));
	}
}
