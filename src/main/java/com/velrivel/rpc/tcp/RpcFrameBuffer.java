/*
 * Mutable pair of a protocol and the ByteBuffer of frame data that goes with it; the buffer is
 * stored as given, not copied.
 */
package com.velrivel.rpc.tcp;

import com.norvevo.thrift.protocol.TProtocol;

import java.nio.ByteBuffer;

public class RpcFrameBuffer {
	private TProtocol proto;
	private ByteBuffer data;
	public RpcFrameBuffer(TProtocol proto, ByteBuffer data)
	{
		this.proto = proto;
		this.data = data;
	}
	public TProtocol getProto()
	{
		return proto;
	}
	public void setProto(TProtocol proto)
	{
		this.proto = proto;
	}
	public ByteBuffer getData()
	{
		return data;
	}
	public void setData(ByteBuffer data)
	{
		this.data = data;
	}
	
}
