/*
 * Derives a license key by handing a service name and service id to the platform encoder chosen
 * for SHA-512, returning its output.
 */
package com.telvetia.pushserver.core.auth.license;

import com.telvetia.platform.encode.Encode;
import com.telvetia.platform.encode.EncodeFactory;

public class LicenseKeyGenerator {
	
	public static String generate(String serviceName, String serviceId) {
		String licenseKey = "";
		Encode encode =  EncodeFactory.getEncode(EncodeFactory.EncodeAlgorithm.SHA512);
		// The empty starting value is overwritten here, so callers get exactly the encoder's
		// output.
		licenseKey = encode.encode(serviceName, serviceId);
		 return licenseKey;
	}

}
