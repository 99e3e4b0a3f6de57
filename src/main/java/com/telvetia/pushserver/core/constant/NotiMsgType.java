/*
 * Each code is taken from MsgType when the class loads, so changing MsgType.WAKEUP changes the
 * stored notice type too.
 */
package com.telvetia.pushserver.core.constant;

/**
 * Type of a notice row. WAKEUP has the code of MsgType.WAKEUP, as both are stored in one column.
 */
public enum NotiMsgType {
	WAKEUP(MsgType.WAKEUP.getCode());

	private int code;

	NotiMsgType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
