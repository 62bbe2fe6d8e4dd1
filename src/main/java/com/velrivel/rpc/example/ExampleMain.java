/*
 * Runs a greeter service and calls it over TCP on the local machine. A free port is found by
 * binding a probe ServerSocket to port 0. The server is started on that port, and a simplex proxy
 * calls greeter.hello twice: once through a Future and once with a callback.
 */
package com.velrivel.rpc.example;

import com.velrivel.rpc.serialize.RpcMethod;
import com.velrivel.rpc.serialize.RpcService;
import com.velrivel.rpc.tcp.Future;
import com.velrivel.rpc.tcp.client.SimpleRpcClientFactory;
import com.velrivel.rpc.tcp.client.duplex.RpcResult;
import com.velrivel.rpc.tcp.client.simplex.RpcProxy;
import com.velrivel.rpc.tcp.server.duplex.AsynRpcServerRunner;
import com.velrivel.rpc.tcp.server.duplex.SimpleRpcDuplexServer;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * 示例：启动一个阻塞IO的服务，再以Future和回调两种方式调用它
 */
public class ExampleMain {

	@RpcService("greeter")
	public static class Greeter {
		@RpcMethod("hello")
		public String hello(String name, int times) {
			return "hello " + name + " x" + times;
		}
	}

	public static void main(String[] args) throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			// The probe is closed by try-with-resources before the server binds the same port.
			port = probe.getLocalPort();
		}
		SimpleRpcDuplexServer server = new SimpleRpcDuplexServer();
		server.regist(new Greeter());
		AsynRpcServerRunner.start(server, port);

		RpcProxy proxy = SimpleRpcClientFactory.getRpcSimplexClient("127.0.0.1", port);
		Future future = null;
		// The server binds on its own thread, so the first call waits for it a little.
		for (int i = 0; future == null; i++) {
			try {
				future = proxy.invoke("greeter.hello", "future", 1);
			} catch (Exception e) {
				// The loop tries 51 times with 100 ms sleeps between, about five seconds in all,
				// and then rethrows the last failure.
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// Waits at most 10 seconds for the reply and reads the value back as a String.
		System.out.println("Future result: " + future.get(10, TimeUnit.SECONDS).getValue(String.class));

		// The callback passes its value or its failure to main through this CompletableFuture, and
		// main waits up to 10 seconds on it.
		CompletableFuture<Object> callbackResult = new CompletableFuture<Object>();
		proxy.invoke("greeter.hello", (RpcResult result) -> {
			try {
				callbackResult.complete(result.getValue(String.class));
			} catch (Exception e) {
				callbackResult.completeExceptionally(e);
			}
		}, "callback", 2);
		System.out.println("Callback result: " + callbackResult.get(10, TimeUnit.SECONDS));
		// Ends the process, server included, once both results are printed.
		System.exit(0);
	}
}
