/*
 * Blocks callers until an asynchronous RPC result arrives. The transport completes it by running
 * the Action from getAction, which stores the result and releases every thread waiting in get.
 * begin first moves the internal state from 0 to WAITING.
 */
package com.velrivel.rpc.tcp;

import com.velrivel.rpc.tcp.client.duplex.RpcResult;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * 异步调用的结果的辅助类
 * 
 *
 */
public final class Future {

	public Future() {
	}

	/**
	 * The result is set at most once. begin() must run before it arrives, because innerSet only
	 * completes from WAITING.
	 */
	private final Sync sync = new Sync();

	private final Action<RpcResult> action = new FutureAction();

	public void begin() {
		sync.innerRun();
	}

	public RpcResult get() throws Exception {
		return sync.innerGet();
	}

	/**
	 * The timeout is converted to nanoseconds, so 3 SECONDS becomes 3,000,000,000, and a result
	 * not set within that time raises TimeoutException.
	 */
	public RpcResult get(long timeout, TimeUnit unit) throws Exception {
		return sync.innerGet(unit.toNanos(timeout));
	}

	public Action<RpcResult> getAction() {
		return action;
	}

	/**
	 * 当前线程同步定义
	 *
	 */
	private final class Sync extends AbstractQueuedSynchronizer {
		private static final long serialVersionUID = -7828117401763700385L;
		// 定义结果的当前状态
		private static final int WAITING = 1;
		private static final int COMPLETED = 2;
		private volatile RpcResult result;

		/**
		 * 是否得到了结果
		 * 
		 * @return 是否已完成
		 */
		private boolean isCompleted() {
			if (result != null) {
				return true;
			}
			return false;
		}

		@Override
		protected int tryAcquireShared(int ignore) {
			// Completion is judged by the stored result rather than by the state, and a positive
			// return lets every waiting thread through at once.
			return isCompleted() ? 1 : -1;
		}

		@Override
		protected boolean tryReleaseShared(int ignore) {

			return true;
		}

		protected RpcResult innerGet() throws Exception {
			acquireSharedInterruptibly(0);

			if (result == null) {
				throw new NullPointerException("RpcResult is null");
			}
			return result;
		}

		protected RpcResult innerGet(long nanosTimeout) throws Exception {
			if (!tryAcquireSharedNanos(0, nanosTimeout)) {
				throw new TimeoutException();
			}
			if (result == null) {
				throw new NullPointerException("RpcResult is null");
			}

			return result;
		}

		/**
		 * 把任务设置为执行中状态
		 */
		protected void innerRun() {
			compareAndSetState(0, WAITING);
		}

		/**
		 * 设置结果,并且停止当前的阻塞线程
		 * 
		 * @param r
		 */
		protected void innerSet(RpcResult r) {
			// The loop ends when the state is COMPLETED or the swap from WAITING succeeds, so a
			// second result is ignored. The result is stored before releaseShared, so woken
			// waiters see it.
			for (;;) {
				int s = getState();
				if (s == COMPLETED) {
					return;
				}
				if (compareAndSetState(WAITING, COMPLETED)) {
					result = r;
					releaseShared(0);
					return;
				}
			}
		}
	}

	private final class FutureAction implements Action<RpcResult> {

		@Override
		public void run(RpcResult data) {

			sync.innerSet(data);
		}

	}

}
