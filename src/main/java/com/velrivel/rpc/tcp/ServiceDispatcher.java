/*
 * Maps call keys to the objects that serve them and owns a cached pool for running invocations.
 */
package com.velrivel.rpc.tcp;

import com.velrivel.rpc.serialize.RpcMethod;
import com.velrivel.rpc.serialize.RpcService;
import com.velrivel.rpc.tcp.server.RpcServiceProcessor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ServiceDispatcher
{
	private ExecutorService invocationThreadPool = Executors.newCachedThreadPool(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r);
			t.setName("InvocationThread");
			return t;
		}
	});
	//<service.method, service call>
	protected HashMap<String, Service> serviceMethods = new HashMap<String, Service>();
	public void regist(Object service)
	{
		if(service instanceof RpcServiceProcessor)
		{
			String key = ((RpcServiceProcessor)service).getServiceName();//服务名作为键
			serviceMethods.put(key,new Service(null, service));
			return;
		}
		RpcService rs = service.getClass().getAnnotation(RpcService.class);
		if(rs == null || rs.value().equals(""))
			return;
		Method[] methods = service.getClass().getDeclaredMethods();
		for(int i = 0; i < methods.length; i++)
		{
			RpcMethod rm = methods[i].getAnnotation(RpcMethod.class);
			if(rm == null || rm.value().equals(""))
				continue;
			serviceMethods.put(rs.value() + "." + rm.value() ,new Service(methods[i],service));
		}
	}
	public ExecutorService getInvocationThreadPool()
	{
		return invocationThreadPool;
	}
	public Service getService(String key)
	{
		return serviceMethods.get(key);
	}
}
