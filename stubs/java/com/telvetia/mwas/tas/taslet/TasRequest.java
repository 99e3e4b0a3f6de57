// Stand-in for the maker's TAS library (com.telvetia.mwas.tas): a decoded device request.
package com.telvetia.mwas.tas.taslet;

import com.telvetia.mwas.tas.bean.TasBean;

import org.apache.mina.core.session.IoSession;

/**
 * The header and body of one request line and the session it came on.
 */
public class TasRequest {
	private final TasBean platformHeader;
	private final TasBean body;
	private final IoSession ioSession;

	public TasRequest(TasBean platformHeader, TasBean body, IoSession ioSession) {
		this.platformHeader = platformHeader;
		this.body = body;
		this.ioSession = ioSession;
	}

	/**
	 * @return the body field, or null when it is absent; a value that is not a type throws
	 */
	public <T> T getBody(String name, Class<T> type) {
		return body.getValue(name, type);
	}

	public <T> T getPlatformHeader(String name, Class<T> type) {
		return platformHeader.getValue(name, type);
	}

	public IoSession getIoSession() {
		return ioSession;
	}
}
