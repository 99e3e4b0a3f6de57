// Stand-in for the maker's TAS library (com.telvetia.mwas.tas): server pushes to connected devices.
package com.telvetia.mwas.tas.push;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.telvetia.mwas.tas.server.TasHandler;
import com.telvetia.mwas.tas.taslet.TasResponse;

import org.apache.mina.core.session.IoSession;

/**
 * Writes server pushes to device sessions in the TAS line format.
 */
public class PushService {
	/** the push went to the session and waits for the device's acknowledgement */
	private static final int NO_ACK = 1005;
	/** no connected session for the push key */
	private static final int SESSION_NOT_SEARCHED = 1001;

	public int getStatus(IoSession session, String pushKey, TasResponse response) {
		return session != null && session.isConnected() ? NO_ACK : SESSION_NOT_SEARCHED;
	}

	public void pushItem(String pushKey, TasResponse response, IoSession session) throws JsonProcessingException {
		session.write(TasHandler.encode(response));
	}
}
