/*
 * Runs calls against an NIO duplex server with two select threads, through both a simplex proxy
 * and a duplex client. One test echoes a 3 MB string array both ways. Another sends a raw length
 * prefix above GlobalSystemConfig.maxRequestSize and expects the server to close the socket. A
 * last test checks that connecting to a free port with nothing listening returns false.
 */
package com.velrivel.rpc.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velrivel.rpc.tcp.client.NIORpcClientFactory;
import com.velrivel.rpc.tcp.client.duplex.RpcDuplexClient;
import com.velrivel.rpc.tcp.server.duplex.NIORpcDuplexServer;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NioCallTest {

	private static int startNio() throws Exception {
		NIORpcDuplexServer server = new NIORpcDuplexServer();
		server.setSelectThreads(2);
		return Fixtures.start(server);
	}

	@Test
	void simplexProxyCallsNioServer() throws Exception {
		Fixtures.assertCombine(NIORpcClientFactory.getRpcSimplexClient("127.0.0.1", startNio()));
	}

	@Test
	void duplexClientCallsNioServer() throws Exception {
		RpcDuplexClient client = Fixtures.connect(NIORpcClientFactory.getRpcDuplexClient(), startNio());
		Fixtures.assertCombine(client);
	}

	@Test
	void frameLargerThanFirstBufferGoesBothWays() throws Exception {
		// 3 * 1024 * 1024 = 3,145,728 'x' characters. The trailing "end" element checks that what
		// follows the large string also arrives intact.
		char[] chars = new char[3 * 1024 * 1024];
		Arrays.fill(chars, 'x');
		String[] big = { new String(chars), "end" };
		RpcDuplexClient client = Fixtures.connect(NIORpcClientFactory.getRpcDuplexClient(), startNio());
		// The cast passes the array as one argument instead of spreading it into varargs.
		assertArrayEquals(big, (String[]) Fixtures.value(client.invoke("calc.echo", (Object) big), String[].class));
	}

	@Test
	void frameOverMaxRequestSizeDropsTheConnection() throws Exception {
		int port = startNio();
		// A successful client connection proves the server listens before the raw socket opens;
		// that client is closed at once.
		Fixtures.connect(NIORpcClientFactory.getRpcDuplexClient(), port).close();
		try (Socket raw = new Socket("127.0.0.1", port)) {
			raw.setSoTimeout((int) Fixtures.WAIT_SECONDS * 1000);
			// writeInt sends a 4-byte big-endian length of maxRequestSize + 1 with no body. read
			// returns -1 only if the server closes the stream; otherwise the socket timeout makes
			// read throw.
			new DataOutputStream(raw.getOutputStream()).writeInt(GlobalSystemConfig.maxRequestSize + 1);
			assertEquals(-1, raw.getInputStream().read());
		}
	}

	@Test
	void connectWhereNothingListensReturnsFalse() throws Exception {
		int port = Fixtures.freePort();
		// Runs on another thread so the timed get bounds a connect that hangs; the checked
		// exception is wrapped because a Supplier cannot throw it.
		CompletableFuture<Boolean> connected = CompletableFuture.supplyAsync(() -> {
			try {
				return NIORpcClientFactory.getRpcDuplexClient().connect("127.0.0.1", port);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertFalse(connected.get(Fixtures.WAIT_SECONDS, TimeUnit.SECONDS));
	}
}
