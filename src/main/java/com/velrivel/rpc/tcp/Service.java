package com.velrivel.rpc.tcp;

import java.lang.reflect.Method;

/**
 * A registered handler: the method to call and the object it is called on. A processor is
 * registered with a null method.
 */
public class Service
{
	private final Method method;
	private final Object obj;

	public Service(Method method, Object obj)
	{
		this.method = method;
		this.obj = obj;
	}

	public Method getMethod()
	{
		return method;
	}

	public Object getObj()
	{
		return obj;
	}
}
