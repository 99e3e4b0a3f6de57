// Stand-in for the maker's platform library (com.telvetia.platform): error categories.
package com.telvetia.platform.error;

/**
 * Category of a PlatformException. Each nested group lists its categories.
 */
public interface ErrorCode {

	enum TION_COMMON_ERROR implements ErrorCode {
		QUEUEITEM
	}

	enum TION_PUSH_SERVER_ENTERPRISE_ERROR implements ErrorCode {
		INTERFACE, CONVERT, PUSHITEM, AUTH, CACHE, PUSHKEY
	}
}
