/*
 * Holds one connection and one extension message for a service object. Public setters let outside
 * code fill them in, and protected getters let subclasses read them. The fields are plain and
 * unsynchronized, so an instance holds only one pair at a time.
 */
package com.velrivel.rpc.tcp.server;

import com.velrivel.rpc.serialize.ExtendsMessage;
import com.velrivel.rpc.tcp.RealRpcConnection;

public abstract class BaseService {
	private RealRpcConnection currentConn;
	private ExtendsMessage extendMsg;

	protected RealRpcConnection getCurrentConn() {
		return currentConn;
	}
	public void setCurrentConn(RealRpcConnection currentConn) {
		this.currentConn = currentConn;
	}
	protected ExtendsMessage getExtendMsg() {
		return extendMsg;
	}
	public void setExtendMsg(ExtendsMessage extendMsg) {
		this.extendMsg = extendMsg;
	}
}
