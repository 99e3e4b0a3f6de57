/*
 * Holds the numeric type the server sets on pushes it creates itself; WAKEUP is 1.
 */
package com.telvetia.pushserver.core.constant;

/**
 * Message type of a push that the server makes itself. The code is the PushItem message type.
 */
public enum MsgType {
	WAKEUP(1);

	private int code;

	MsgType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
