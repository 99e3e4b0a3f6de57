/*
 * Every ten seconds, counted from the end of the previous run, walks the acceptor's managed
 * sessions and immediately closes each one that has no CLIENT_KEY attribute and was created at
 * least 60 seconds earlier.
 */
package com.telvetia.pushserver.core.management.session;

import java.util.Iterator;
import java.util.Map;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DummySessionCleaner {

	@Autowired
	private NioSocketAcceptor ioAcceptor;

	// Dummy Session을 주기적으로 정리하는 Scheduler
	@Scheduled(fixedDelay = 10000)
	public void start() {

		this.removeDummyIoSession();
	}

	/**
	 * CLIENT_KEY 없이 60초 이상 지난 Dummy Session을 삭제
	 * 
	 */

	public void removeDummyIoSession() {

		Map<Long, IoSession> sessions = ioAcceptor.getManagedSessions();

		Iterator<IoSession> itr = sessions.values().iterator();

		Long createTime = 0L;

		while (itr.hasNext()) {
			IoSession session = itr.next();

			if (!session.containsAttribute("CLIENT_KEY")) {

				createTime = session.getCreationTime();

				// A session created at 5000 ms is closed by the first run at or after 65000 ms.
				if ((System.currentTimeMillis() - createTime) >= 60000) {
					session.close(true);
				}
			}
		}
	}
}
