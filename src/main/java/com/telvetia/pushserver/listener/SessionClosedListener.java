/*
 * When a network session closes, reads the client key stored on it under CLIENT_KEY and, if there
 * is one, removes that key's session from session management.
 */
package com.telvetia.pushserver.listener;

import com.telvetia.platform.listener.TasSessionClosedListener;
import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.management.session.SessionManagement;

import javax.annotation.Resource;

import org.apache.mina.core.session.IoSession;
import org.springframework.stereotype.Component;

/**
 * Session Closed 이벤트 처리
 */
@Component
public class SessionClosedListener implements TasSessionClosedListener {
	@Resource
	private SessionManagement sessionRepo;

	@Override
	public void execute(Object obj) {

		// The event object must be a MINA IoSession; any other type makes this cast throw
		// ClassCastException.
		IoSession ioSession = (IoSession) obj;

		String pushKey = StringUtils.defaultIfEmpty(ioSession.getAttribute("CLIENT_KEY"), "");

		// Client Key 가 있을 경우
		if (!pushKey.equals("")) {
			sessionRepo.removeSession(pushKey);
		}
	}

}
