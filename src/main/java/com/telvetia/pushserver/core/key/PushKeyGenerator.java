/*
 * Builds a push key string: the server id, a hyphen, a freshly generated UniqueID with every
 * hyphen stripped, then the OS type.
 */
package com.telvetia.pushserver.core.key;

import com.telvetia.platform.utils.UniqueID;

public class PushKeyGenerator {
	
	public static String generate(String svcName, String serverUniqueId, String osType) {
		StringBuilder sb = new StringBuilder();
		sb.append(serverUniqueId);
		sb.append("-");
		sb.append(UniqueID.generate().replaceAll("-", ""));
		sb.append(osType);
		
		return sb.toString();
	}
}
