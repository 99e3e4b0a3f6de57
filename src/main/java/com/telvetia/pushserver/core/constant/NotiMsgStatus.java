/*
 * Single-letter codes stored for a notice row: S for SENT, E for ERROR.
 */
package com.telvetia.pushserver.core.constant;

/**
 * Status of a notice row written by the wake-up scheduler.
 */
public enum NotiMsgStatus {
	SENT("S"),
	ERROR("E");

	private String code;

	NotiMsgStatus(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
