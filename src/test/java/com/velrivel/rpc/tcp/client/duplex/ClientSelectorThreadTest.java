/*
 * Builds a client selector thread with zero worker threads and a DuplexProcessor, starts and stops
 * it, and requires waitForShutdown to return within ten seconds.
 */
package com.velrivel.rpc.tcp.client.duplex;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.velrivel.rpc.tcp.DuplexProcessor;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ClientSelectorThreadTest {

	@Test
	void selectorWithoutWorkerThreadsShutsDown() {
		ClientSelectorThread selector = new ClientSelectorThread(new ClientSelectorThread.Args(null).workerThreads(0).processor(new DuplexProcessor()));
		selector.startThreads();
		selector.stop();
		// Runs waitForShutdown on another thread and aborts it at ten seconds, so a hang fails the
		// test instead of stalling the run.
		assertTimeoutPreemptively(Duration.ofSeconds(10), selector::waitForShutdown);
	}
}
