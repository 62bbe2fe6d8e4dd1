/*
 * Shared fixtures for the transport tests: a serializable Payload struct, a CalcService whose
 * methods combine arguments, echo, throw, report call metadata, call back into the client and
 * sleep, and an AnswerService meant for the client side of a duplex connection. start registers
 * services on a duplex server, picks a free port and runs the server in the background. Because
 * start returns before the server listens, connect and firstCall retry every 20 ms until
 * WAIT_SECONDS pass. value, error and callback each wait at most WAIT_SECONDS for a result, and
 * assertCombine checks one call in both its future and callback forms.
 */
package com.velrivel.rpc.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.velrivel.rpc.serialize.ExtendsMessage;
import com.velrivel.rpc.serialize.RpcField;
import com.velrivel.rpc.serialize.RpcMethod;
import com.velrivel.rpc.serialize.RpcSerializable;
import com.velrivel.rpc.serialize.RpcService;
import com.velrivel.rpc.tcp.client.NIORpcClientFactory;
import com.velrivel.rpc.tcp.client.RpcClient;
import com.velrivel.rpc.tcp.client.SimpleRpcClientFactory;
import com.velrivel.rpc.tcp.client.duplex.RpcDuplexClient;
import com.velrivel.rpc.tcp.client.duplex.RpcResult;
import com.velrivel.rpc.tcp.server.BaseService;
import com.velrivel.rpc.tcp.server.duplex.AsynRpcServerRunner;
import com.velrivel.rpc.tcp.server.duplex.NIORpcDuplexServer;
import com.velrivel.rpc.tcp.server.duplex.RpcDuplexServer;
import com.velrivel.rpc.tcp.server.duplex.SimpleRpcDuplexServer;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Services, a struct and helpers shared by the transport tests.
 */
public final class Fixtures {

	/**
	 * Upper bound on every wait in these helpers and in the tests that use them: connect and
	 * first-call retries, future gets and callback gets.
	 */
	public static final long WAIT_SECONDS = 10;

	public static class Payload implements RpcSerializable {
		@RpcField(id = 1)
		private String name;
		@RpcField(id = 2)
		private String[] tags;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String[] getTags() {
			return tags;
		}

		public void setTags(String[] tags) {
			this.tags = tags;
		}
	}

	/**
	 * With no tags the varargs array is empty, so combine joins it to an empty string.
	 */
	public static Payload payload(String name, String... tags) {
		Payload p = new Payload();
		p.setName(name);
		p.setTags(tags);
		return p;
	}

	@RpcService("calc")
	public static class CalcService extends BaseService {
		@RpcMethod("combine")
		public String combine(int n, String s, int[] values, Payload p) {
			// Worked example: n = 3 and values {4, 5} give sum 12, so with s = "sum" and
			// payload("p", "a", "b") the result is "sum:12:p:a,b", as assertCombine expects.
			int sum = n;
			for (int v : values) {
				sum += v;
			}
			return s + ":" + sum + ":" + p.getName() + ":" + String.join(",", p.getTags());
		}

		@RpcMethod("echo")
		public String[] echo(String[] data) {
			return data;
		}

		@RpcMethod("fail")
		public String fail(String message) {
			// Never returns normally; the caller's message becomes the exception's message.
			throw new IllegalStateException(message);
		}

		@RpcMethod("whoami")
		public String whoami() {
			// Metadata of the call being served, joined with '|' in the order from-service,
			// to-service, from-address.
			ExtendsMessage m = getExtendMsg();
			return m.getFromService() + "|" + m.getToService() + "|" + m.getFromAddress();
		}

		@RpcMethod("askClient")
		public String askClient(String question) throws Exception {
			// Calls back over the connection the request came in on, to the "client.answer" method
			// that AnswerService provides. The server method stays blocked until that answer
			// arrives or WAIT_SECONDS pass.
			Future f = getCurrentConn().invoke("client.answer", question);
			return (String) f.get(WAIT_SECONDS, TimeUnit.SECONDS).getValue(String.class);
		}

		@RpcMethod("slow")
		public int slow(int millis) throws InterruptedException {
			// Holds the serving thread for the given number of milliseconds and returns that
			// number, so slow(1) is a cheap round trip.
			Thread.sleep(millis);
			return millis;
		}
	}

	@RpcService("client")
	public static class AnswerService {
		@RpcMethod("answer")
		public String answer(String question) {
			return "answer to " + question;
		}
	}

	public static RpcDuplexServer server(boolean nio) {
		return nio ? new NIORpcDuplexServer() : new SimpleRpcDuplexServer();
	}

	public static RpcDuplexClient duplexClient(boolean nio) {
		return nio ? NIORpcClientFactory.getRpcDuplexClient() : SimpleRpcClientFactory.getRpcDuplexClient();
	}

	public static int freePort() throws Exception {
		// Port 0 lets the operating system choose a free port. The socket closes on return so the
		// server can bind the port, though another process could take it in between.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Starts the server on a free port in the background, serving CalcService and the given
	 * services.
	 */
	public static int start(RpcDuplexServer server, Object... services) throws Exception {
		// CalcService is registered first on every server started here, then the extra services in
		// the order given.
		server.regist(new CalcService());
		for (Object service : services) {
			server.regist(service);
		}
		int port = freePort();
		// Returns before the server listens, so callers must use connect or firstCall rather than
		// calling at once.
		AsynRpcServerRunner.start(server, port);
		return port;
	}

	/**
	 * Connects once the background server listens.
	 */
	public static RpcDuplexClient connect(RpcDuplexClient client, int port) throws Exception {
		long deadline = System.currentTimeMillis() + WAIT_SECONDS * 1000;
		while (System.currentTimeMillis() < deadline) {
			try {
				// While the server is not yet accepting, connect may return false or throw; both
				// cases wait 20 ms and retry.
				if (client.connect("127.0.0.1", port)) {
					return client;
				}
			} catch (Exception notYet) {
				// the server is not listening yet
			}
			Thread.sleep(20);
		}
		// fail throws, so this return is never reached; it only lets the generic fail stand as the
		// result.
		return fail("server on port " + port + " did not listen");
	}

	/**
	 * The first call, made once the background server listens.
	 */
	public static Future firstCall(RpcClient client, String method, Object... args) throws Exception {
		long deadline = System.currentTimeMillis() + WAIT_SECONDS * 1000;
		while (true) {
			try {
				// Only the first call needs retrying. Once the deadline passes, the last exception
				// is rethrown as is, so the test shows the real cause.
				return client.invoke(method, args);
			} catch (Exception notYet) {
				if (System.currentTimeMillis() > deadline) {
					throw notYet;
				}
				Thread.sleep(20);
			}
		}
	}

	public static Object value(Future f, Class<?> type) throws Exception {
		// Blocks up to WAIT_SECONDS, then decodes the value as the given type.
		return f.get(WAIT_SECONDS, TimeUnit.SECONDS).getValue(type);
	}

	public static Exception error(Future f) throws Exception {
		return f.get(WAIT_SECONDS, TimeUnit.SECONDS).getError();
	}

	/**
	 * Makes the call in its callback form and returns what the callback received.
	 */
	public static RpcResult callback(RpcClient client, String method, Object... args) throws Exception {
		CompletableFuture<RpcResult> got = new CompletableFuture<RpcResult>();
		// The callback completes got with the RpcResult it receives; if it never runs, the get
		// below throws a TimeoutException after WAIT_SECONDS.
		client.invoke(method, got::complete, args);
		return got.get(WAIT_SECONDS, TimeUnit.SECONDS);
	}

	public static void assertCombine(RpcClient client) throws Exception {
		Object[] args = { 3, "sum", new int[] { 4, 5 }, payload("p", "a", "b") };
		// The future form goes through firstCall because the server may still be starting; the
		// callback form then runs against a server known to answer.
		assertEquals("sum:12:p:a,b", value(firstCall(client, "calc.combine", args), String.class));
		assertEquals("sum:12:p:a,b", callback(client, "calc.combine", args).getValue(String.class));
	}

	/**
	 * Not instantiable: every member is static.
	 */
	private Fixtures() {
	}
}
