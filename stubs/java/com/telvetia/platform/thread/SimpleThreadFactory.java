// Stand-in for the maker's platform library (com.telvetia.platform): named daemon threads.
package com.telvetia.platform.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named prefix-1, prefix-2, ...
 */
public class SimpleThreadFactory implements ThreadFactory {
	private final String namePrefix;

	private final AtomicInteger count = new AtomicInteger();

	public SimpleThreadFactory(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, namePrefix + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
