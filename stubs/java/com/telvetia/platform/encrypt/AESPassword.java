// Stand-in for the maker's platform library (com.telvetia.platform): the built-in AES password.
package com.telvetia.platform.encrypt;

import com.telvetia.platform.exception.PlatformException;

/**
 * The maker's built-in password is not part of this project, so none is given.
 */
public class AESPassword {

	public static String getPassword() throws PlatformException {
		throw PlatformException.createException("the platform AES password is not available");
	}
}
