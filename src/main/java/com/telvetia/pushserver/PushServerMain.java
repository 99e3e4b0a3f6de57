/*
 * Boots the server from the Spring XML context on the class path and starts every
 * QueueItemListener bean on its own thread; start returns the running context so a caller can keep
 * using it.
 */
package com.telvetia.pushserver;

import com.telvetia.platform.queue.listener.QueueItemListener;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the push server: builds the context, then runs each queue listener on its own thread.
 */
public class PushServerMain {

	public static void main(String[] args) {
		start();
	}

	public static ClassPathXmlApplicationContext start() {
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("push-server-context.xml");
		ctx.registerShutdownHook();
		for (QueueItemListener listener : ctx.getBeansOfType(QueueItemListener.class).values()) {
			// Each thread is named after its listener's class, so two beans of one class share a
			// thread name.
			new Thread(listener, listener.getClass().getSimpleName()).start();
		}
		return ctx;
	}
}
