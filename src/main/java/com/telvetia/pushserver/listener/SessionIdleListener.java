/*
 * Logs the client key of a session that has gone idle. The session is left open and nothing else
 * changes.
 */
package com.telvetia.pushserver.listener;

import com.telvetia.platform.listener.TasSessionIdleListener;
import com.telvetia.platform.utils.StringUtils;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Session Idle 이벤트 처리
 */
@Component
public class SessionIdleListener implements TasSessionIdleListener {
	private static Logger logger = LoggerFactory.getLogger("session");

	@Override
	public void execute(Object obj) {

		// Same cast as on close: the event object must be a MINA IoSession.
		IoSession ioSession = (IoSession) obj;

		// client key
		String pushKey = StringUtils.defaultIfEmpty(ioSession.getAttribute("CLIENT_KEY"), "");

		logger.info("pushKey : "+pushKey + " is idle");
	}
}
