/*
 * Channel codes spelled like their constant names; PPC is the server's own connection, GCM and
 * APNS the external services.
 */
package com.telvetia.pushserver.core.constant;

/**
 * Delivery channel of a status row.
 */
public enum PushType {
	PPC("PPC"),
	GCM("GCM"),
	APNS("APNS");

	private String code;

	PushType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
