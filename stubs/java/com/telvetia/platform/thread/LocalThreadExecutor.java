// Stand-in for the maker's platform library (com.telvetia.platform): task executor.
package com.telvetia.platform.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks on a cached pool: every task starts at once, none is rejected.
 */
public class LocalThreadExecutor {
	private final ExecutorService executor;

	public LocalThreadExecutor(ThreadFactory threadFactory) {
		this.executor = Executors.newCachedThreadPool(threadFactory);
	}

	public <T> Future<T> call(Callable<T> task) {
		return executor.submit(task);
	}
}
