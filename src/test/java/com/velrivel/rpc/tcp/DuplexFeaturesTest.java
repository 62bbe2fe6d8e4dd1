/*
 * Exercises duplex connection features, over both blocking IO and NIO where a test is
 * parameterized. The cases are the server calling back into a client service during a call,
 * reconnecting a closed client, extension messages, error reporting, and raw-body processors,
 * including one that forwards calls to a second server. Servers and clients come from Fixtures,
 * and Fixtures.start returns the port a server listens on.
 */
package com.velrivel.rpc.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvevo.thrift.TApplicationException;
import com.velrivel.rpc.serialize.ExtendsMessage;
import com.velrivel.rpc.serialize.RpcBody;
import com.velrivel.rpc.serialize.RpcRequest;
import com.velrivel.rpc.serialize.RpcResponse;
import com.velrivel.rpc.tcp.client.duplex.RpcDuplexClient;
import com.velrivel.rpc.tcp.client.duplex.RpcResult;
import com.velrivel.rpc.tcp.server.RpcProxyProcessor;
import com.velrivel.rpc.tcp.server.RpcServiceProcessor;
import com.velrivel.rpc.tcp.server.duplex.AsynRpcServerRunner;
import com.velrivel.rpc.tcp.server.duplex.SimpleRpcDuplexServer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class DuplexFeaturesTest {

	@ParameterizedTest(name = "nio={0}")
	@ValueSource(booleans = { false, true })
	void serverCallsTheClientBackDuringACall(boolean nio) throws Exception {
		int port = Fixtures.start(Fixtures.server(nio));
		RpcDuplexClient client = Fixtures.duplexClient(nio);
		// The client offers AnswerService for the server to call. calc.askClient reaches it during
		// the call, and its answer comes back as the result.
		client.callback(new Fixtures.AnswerService());
		Fixtures.connect(client, port);
		assertEquals("answer to life", Fixtures.value(client.invoke("calc.askClient", "life"), String.class));
	}

	@ParameterizedTest(name = "nio={0}")
	@ValueSource(booleans = { false, true })
	void closedClientConnectsAgainToTheSameServer(boolean nio) throws Exception {
		int port = Fixtures.start(Fixtures.server(nio));
		RpcDuplexClient client = Fixtures.connect(Fixtures.duplexClient(nio), port);
		// Each IO style has its own connection manager, so the first connection is looked up in
		// the matching one.
		RpcConnectionManager manager = nio ? NIORpcConnectionManager.INSTANCE : SimpleRpcConnectionManager.INSTANCE;
		RealRpcConnection first = manager.getConnection("127.0.0.1", port, RpcConnectionType.DUPLEX);
		client.close();
		client.connect(new Endpoint("127.0.0.1", port));
		// as the closed connection's read thread does when it ends after the new connect
		first.destroy();
		// The call after reconnecting must still work: 3 plus 4 and 5 gives 12 in sum:12:p:a,b.
		assertEquals("sum:12:p:a,b", Fixtures.callback(client, "calc.combine", 3, "sum", new int[] { 4, 5 }, Fixtures.payload("p", "a", "b")).getValue(String.class));
	}

	@Test
	void extensionMessageReachesTheService() throws Exception {
		int port = Fixtures.start(new SimpleRpcDuplexServer());
		RpcDuplexClient client = Fixtures.connect(Fixtures.duplexClient(false), port);
		ExtendsMessage ext = new ExtendsMessage();
		ext.setFromService("billing");
		ext.setToService("calc");
		String seen = (String) Fixtures.value(client.invoke(ext, "calc.whoami"), String.class);
		assertTrue(seen.startsWith("billing|calc|127.0.0.1:"), seen);
	}

	@Test
	void failuresReachTheCaller() throws Exception {
		RpcDuplexClient unconnected = Fixtures.duplexClient(false);
		// Invoking before connect throws at once. The cast passes the empty array as one argument
		// instead of as the varargs array itself.
		assertThrows(RuntimeException.class, () -> unconnected.invoke("calc.echo", (Object) new String[0]));

		int port = Fixtures.start(new SimpleRpcDuplexServer());
		RpcDuplexClient client = Fixtures.connect(Fixtures.duplexClient(false), port);
		// An exception thrown by the service reaches the caller as a TApplicationException that
		// carries its message.
		Exception thrown = Fixtures.error(client.invoke("calc.fail", "out of paper"));
		assertInstanceOf(TApplicationException.class, thrown);
		assertTrue(thrown.getMessage().contains("out of paper"), thrown.getMessage());

		Exception missing = Fixtures.error(client.invoke("calc.missing", "x"));
		assertTrue(missing.getMessage().contains("Not found the service method."), missing.getMessage());

		// An empty method name is refused on the caller's side with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> client.invoke("", "x"));
	}

	/**
	 * Answers a call made under its own name with the upper-cased argument.
	 */
	public static class UpperProcessor extends RpcServiceProcessor {
		public UpperProcessor() {
			super("upper");
		}

		@Override
		public RpcBody process(RpcBody request) throws Exception {
			RpcRequest req = new RpcRequest();
			req.setBody(request);
			// A processor gets the body undecoded, so it decodes its own arguments.
			req.decode(new Class<?>[] { String.class });
			RpcResponse resp = new RpcResponse();
			resp.setResult(((String) req.getArgs()[0]).toUpperCase());
			// The reply carries the request's method name and seqid.
			resp.encode(null, request.getHead().getServiceMethodName(), request.getHead().getSeqid());
			return resp.getBody();
		}
	}

	/**
	 * Forwards every call it gets to the server on port, unchanged.
	 */
	public static class Forwarder extends RpcProxyProcessor {
		/**
		 * The backend's port; a connection to it is looked up on each call.
		 */
		private final int port;

		public Forwarder(int port) {
			this.port = port;
		}

		@Override
		public RpcBody process(RpcBody request) throws Exception {
			// Takes the duplex connection to the backend from the blocking connection manager and
			// sends the body as it came.
			RealRpcConnection conn = SimpleRpcConnectionManager.INSTANCE.getConnection("127.0.0.1", port, RpcConnectionType.DUPLEX);
			CompletableFuture<RpcResult> got = new CompletableFuture<RpcResult>();
			conn.createClientTransaction(request, got::complete).sendRequest();
			// Blocks up to WAIT_SECONDS for the backend's answer and returns that body unchanged.
			return got.get(Fixtures.WAIT_SECONDS, TimeUnit.SECONDS).getResponse().getBody();
		}
	}

	@Test
	void processorsGetRawBodiesAndProxyForwards() throws Exception {
		int backend = Fixtures.start(new SimpleRpcDuplexServer());
		SimpleRpcDuplexServer front = new SimpleRpcDuplexServer();
		front.regist(new UpperProcessor());
		front.regist(new Forwarder(backend));
		int port = Fixtures.freePort();
		AsynRpcServerRunner.start(front, port);
		RpcDuplexClient client = Fixtures.connect(Fixtures.duplexClient(false), port);

		// The name upper reaches UpperProcessor, which replies with SHOUT.
		assertEquals("SHOUT", Fixtures.value(client.invoke("upper", "shout"), String.class));
		Object[] args = { 1, "fwd", new int[] { 2 }, Fixtures.payload("q", "t") };
		// calc.combine is not registered on the front server, so the Forwarder sends it on. The
		// backend turns 1 plus 2 into the 3 in fwd:3:q:t.
		assertEquals("fwd:3:q:t", Fixtures.value(client.invoke("calc.combine", args), String.class));
	}
}
