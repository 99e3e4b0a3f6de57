/*
 * Turns one encrypted license record into AuthValues after two checks. First, the license key
 * regenerated from the decrypted service name and the pass phrase must equal the given key.
 * Second, the expiry field must not lie before today. Both refusals throw the same 13007 error
 * with different messages.
 */
package com.telvetia.pushserver.core.auth.encode;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.auth.license.LicenseKeyGenerator;

/**
 * Decodes one stored license record. The decrypted text holds, separated by '|', the service name,
 * password, encrypted password, device count, sending count per minute and expiry date (yyyyMMdd).
 * A license key that is not the one generated for the service, or an expired date, is refused.
 */
public class AuthGenerator {

	public static AuthValues getAuthValuesInfo(AuthValuesEncrypter encrypter, String encryptedAuth, String licenseKey,
			String passPhrase) throws PlatformException {
		// Limit -1 keeps trailing empty fields, so "a|b|c|d|e|" still yields 6 values, the last
		// one empty, and passes the count check.
		String[] values = encrypter.decrypt(encryptedAuth).split("\\|", -1);
		if (values.length != 6 || !LicenseKeyGenerator.generate(values[0], passPhrase).equals(licenseKey)) {
			throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.AUTH, (short) 13007,
					"license key does not match");
		}
		// yyyyMMdd strings compare in date order, and only a strictly later today fails, so the
		// expiry day itself is still accepted.
		if (new SimpleDateFormat("yyyyMMdd").format(new Date()).compareTo(values[5]) > 0) {
			throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.AUTH, (short) 13007,
					"license expired : " + values[5]);
		}
		return new AuthValues(licenseKey, values[0], values[1], values[2], values[3], values[4], values[5], encryptedAuth);
	}
}
