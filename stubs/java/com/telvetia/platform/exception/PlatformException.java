// Stand-in for the maker's platform library (com.telvetia.platform): the checked platform exception.
package com.telvetia.platform.exception;

import com.telvetia.platform.error.ErrorCode;

/**
 * Checked exception carrying an error category and code in its message.
 */
public class PlatformException extends Exception {
	private static final long serialVersionUID = 1L;

	private PlatformException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message is "[category:code] " followed by the cause's class and message.
	 */
	public static PlatformException createException(ErrorCode category, short code, Throwable cause) {
		return new PlatformException("[" + category + ":" + code + "] " + cause, cause);
	}

	public static PlatformException createException(ErrorCode category, short code, String message) {
		return new PlatformException("[" + category + ":" + code + "] " + message, null);
	}

	public static PlatformException createException(String message) {
		return new PlatformException(message, null);
	}
}
