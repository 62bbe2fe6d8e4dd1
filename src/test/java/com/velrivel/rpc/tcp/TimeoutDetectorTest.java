/*
 * Tests the timeout and idle detectors with short settings. A call to a socket that never answers
 * must end with TransactionTimeoutException. An idle simplex connection must close. For both
 * server kinds, an idle duplex connection must be reported as disconnected on both ends, while
 * calls made every 300 ms keep a connection open past the idle limit.
 */
package com.velrivel.rpc.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.velrivel.rpc.tcp.client.SimpleRpcClientFactory;
import com.velrivel.rpc.tcp.client.duplex.RpcDuplexClient;
import com.velrivel.rpc.tcp.exception.TransactionTimeoutException;
import com.velrivel.rpc.tcp.server.duplex.RpcDuplexServer;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The detectors read their settings when the first connection manager is made, so this class sets
 * them first; it runs in a JVM of its own.
 */
class TimeoutDetectorTest {

	static {
		GlobalSystemConfig.detecterInterval = 100;
		// 300 ms is well under WAIT_SECONDS, so the timeout error arrives before error(f) stops
		// waiting.
		GlobalSystemConfig.maxClientTransactionTime = 300;
		GlobalSystemConfig.maxIdleConnectionTimeMS = 1500;
	}

	@Test
	void unansweredCallFailsWithTransactionTimeout() throws Exception {
		// The server socket never accepts or reads, so the call gets no reply and can end only
		// through the transaction timeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			Future f = SimpleRpcClientFactory.getRpcSimplexClient("127.0.0.1", silent.getLocalPort()).invoke("calc.echo", (Object) new String[0]);
			assertInstanceOf(TransactionTimeoutException.class, Fixtures.error(f));
		}
	}

	@Test
	void idleSimplexConnectionIsClosed() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			// Taken straight from the connection manager with no call made, so it is idle from the
			// start; the loop polls every 50 ms until it closes or WAIT_SECONDS pass.
			RealRpcConnection conn = SimpleRpcConnectionManager.INSTANCE.getConnection("127.0.0.1", silent.getLocalPort(), RpcConnectionType.SIMPLEX);
			long deadline = System.currentTimeMillis() + Fixtures.WAIT_SECONDS * 1000;
			while (conn.isOpen() && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertFalse(conn.isOpen());
		}
	}

	@ParameterizedTest(name = "nio={0}")
	@ValueSource(booleans = { false, true })
	void idleServerConnectionIsClosed(boolean nio) throws Exception {
		RpcDuplexServer server = Fixtures.server(nio);
		CompletableFuture<RealRpcConnection> serverSaw = new CompletableFuture<RealRpcConnection>();
		// Registered before start, so the server-side disconnection cannot happen before the
		// listener exists.
		server.onDisconnection(serverSaw::complete);
		RpcDuplexClient client = Fixtures.connect(Fixtures.duplexClient(nio), Fixtures.start(server));
		CompletableFuture<RealRpcConnection> disconnected = new CompletableFuture<RealRpcConnection>();
		client.onDisconnection(disconnected::complete);
		// One call proves the connection works; after that it stays idle until both ends report
		// the disconnection.
		Fixtures.value(client.invoke("calc.slow", 1), int.class);
		disconnected.get(Fixtures.WAIT_SECONDS, TimeUnit.SECONDS);
		serverSaw.get(Fixtures.WAIT_SECONDS, TimeUnit.SECONDS);
	}

	@ParameterizedTest(name = "nio={0}")
	@ValueSource(booleans = { false, true })
	void busyServerConnectionStaysOpen(boolean nio) throws Exception {
		RpcDuplexClient client = Fixtures.connect(Fixtures.duplexClient(nio), Fixtures.start(Fixtures.server(nio)));
		// seven calls 300 ms apart outlast the 1500 ms idle limit
		for (int i = 0; i < 7; i++) {
			Thread.sleep(300);
			assertEquals(1, Fixtures.value(client.invoke("calc.slow", 1), int.class));
		}
	}
}
