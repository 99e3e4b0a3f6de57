// Stand-in for the maker's TAS library (com.telvetia.mwas.tas): a message to a device.
package com.telvetia.mwas.tas.taslet;

import com.telvetia.mwas.tas.bean.TasBean;

/**
 * Platform header, header and body of a reply or server push.
 */
public class TasResponse {
	private final TasBean platformHeader;
	private final TasBean header;
	private final TasBean body;

	public TasResponse(TasBean platformHeader, TasBean header, TasBean body) {
		this.platformHeader = platformHeader;
		this.header = header;
		this.body = body;
	}

	public void setHeader(String name, Object value) {
		header.setValue(name, value);
	}

	public void setBody(String name, Object value) {
		body.setValue(name, value);
	}

	public <T> T getBody(String name, Class<T> type) {
		return body.getValue(name, type);
	}

	public TasBean getPlatformHeader() {
		return platformHeader;
	}

	public TasBean getHeader() {
		return header;
	}

	public TasBean getBody() {
		return body;
	}
}
