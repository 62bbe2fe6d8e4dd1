/*
 * Starts a duplex server through Fixtures and runs Fixtures.assertCombine against a simplex proxy
 * connected to its port on the local host.
 */
package com.velrivel.rpc.tcp;

import com.velrivel.rpc.tcp.client.SimpleRpcClientFactory;
import com.velrivel.rpc.tcp.server.duplex.SimpleRpcDuplexServer;

import org.junit.jupiter.api.Test;

class BlockingCallTest {

	@Test
	void backgroundServerServesSimplexProxyThroughFutureAndCallback() throws Exception {
		int port = Fixtures.start(new SimpleRpcDuplexServer());
		Fixtures.assertCombine(SimpleRpcClientFactory.getRpcSimplexClient("127.0.0.1", port));
	}
}
