// Stand-in for the maker's platform library (com.telvetia.platform): encoders by algorithm.
package com.telvetia.platform.encode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class EncodeFactory {

	public enum EncodeAlgorithm {
		SHA512("SHA-512");

		private final String digestName;

		EncodeAlgorithm(String digestName) {
			this.digestName = digestName;
		}
	}

	/**
	 * @return an encoder giving the lower-case hex digest of the two strings joined, in UTF-8
	 */
	public static Encode getEncode(EncodeAlgorithm algorithm) {
		return (first, second) -> {
			try {
				MessageDigest digest = MessageDigest.getInstance(algorithm.digestName);
				return HexFormat.of().formatHex(digest.digest((first + second).getBytes(StandardCharsets.UTF_8)));
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		};
	}
}
