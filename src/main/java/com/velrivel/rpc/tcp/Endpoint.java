/*
 * An immutable pair of server address and port, as passed to a client's connect.
 */
package com.velrivel.rpc.tcp;

/**
 * 服务端的地址与端口
 */
public class Endpoint
{
	private final String address;
	private final int port;

	public Endpoint(String address, int port)
	{
		this.address = address;
		this.port = port;
	}

	public String getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}
}
