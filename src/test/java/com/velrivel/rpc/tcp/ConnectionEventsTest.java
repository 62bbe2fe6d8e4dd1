/*
 * Checks connection lifecycle events between a duplex client and server. Each parameterized test
 * runs once over blocking IO and once over NIO. Listeners complete CompletableFutures, and await
 * bounds every wait by Fixtures.WAIT_SECONDS, so a missing event fails the test instead of hanging
 * it.
 */
package com.velrivel.rpc.tcp;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrivel.rpc.tcp.client.duplex.RpcDuplexClient;
import com.velrivel.rpc.tcp.exception.DisconnectionException;
import com.velrivel.rpc.tcp.server.duplex.RpcDuplexServer;
import com.velrivel.rpc.tcp.server.duplex.SimpleRpcDuplexServer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ConnectionEventsTest {

	private static <T> T await(CompletableFuture<T> f) throws Exception {
		return f.get(Fixtures.WAIT_SECONDS, TimeUnit.SECONDS);
	}

	@ParameterizedTest(name = "nio={0}")
	@ValueSource(booleans = { false, true })
	void serverReportsConnectionCreatedAndGone(boolean nio) throws Exception {
		RpcDuplexServer server = Fixtures.server(nio);
		CompletableFuture<RealRpcConnection> created = new CompletableFuture<RealRpcConnection>();
		CompletableFuture<RealRpcConnection> gone = new CompletableFuture<RealRpcConnection>();
		// Listeners are registered before the client connects, so the created event cannot be
		// missed.
		server.onConnectionCreated(created::complete);
		server.onDisconnection(gone::complete);
		RpcDuplexClient client = Fixtures.connect(Fixtures.duplexClient(nio), Fixtures.start(server));
		RealRpcConnection conn = await(created);
		client.close();
		// The disconnected connection must be the very object that was reported on creation.
		assertSame(conn, await(gone));
	}

	@ParameterizedTest(name = "nio={0}")
	@ValueSource(booleans = { false, true })
	void serverClosingFailsTheWaitingCallAndTellsTheClient(boolean nio) throws Exception {
		RpcDuplexServer server = Fixtures.server(nio);
		CompletableFuture<RealRpcConnection> created = new CompletableFuture<RealRpcConnection>();
		server.onConnectionCreated(created::complete);
		RpcDuplexClient client = Fixtures.connect(Fixtures.duplexClient(nio), Fixtures.start(server));
		// A call to calc.slow with 5000 is still pending when the connection is closed from the
		// server side.
		Future waiting = client.invoke("calc.slow", 5000);
		CompletableFuture<RealRpcConnection> disconnected = new CompletableFuture<RealRpcConnection>();
		client.onDisconnection(disconnected::complete);
		// Closing the server's connection object must fail the pending call with
		// DisconnectionException and fire the client's listener.
		await(created).close();
		assertInstanceOf(DisconnectionException.class, Fixtures.error(waiting));
		await(disconnected);
	}

	@Test
	void slowServiceGivesTheCallerATimeout() throws Exception {
		// The limit is a global static, so the old value is saved here and restored in finally,
		// leaving other tests unaffected.
		long before = GlobalSystemConfig.maxServerInvocationTime;
		GlobalSystemConfig.maxServerInvocationTime = 200;
		try {
			RpcDuplexClient client = Fixtures.connect(Fixtures.duplexClient(false), Fixtures.start(new SimpleRpcDuplexServer()));
			Exception error = Fixtures.error(client.invoke("calc.slow", 3000));
			// The limit is lowered to 200 while calc.slow is called with 3000, and the error that
			// comes back must name TransactionTimeoutException.
			assertTrue(error.getMessage().contains("TransactionTimeoutException"), error.getMessage());
		} finally {
			GlobalSystemConfig.maxServerInvocationTime = before;
		}
	}
}
