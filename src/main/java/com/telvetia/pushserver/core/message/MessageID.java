package com.telvetia.pushserver.core.message;

import com.telvetia.platform.utils.UniqueID;

/**
 * The Class MessageID.
 */
public class MessageID {
	
	/**
	 * Generate.
	 *
	 * @param serviceId the service id
	 * @return the string
	 */
	public static String generate(String serviceId) {
		StringBuilder sb = new StringBuilder();
		sb.append( serviceId );
		sb.append (UniqueID.generate().replaceAll("-", ""));
		// Service id, then the unique id with hyphens removed, then System.nanoTime(), with no
		// separators.
		sb.append (System.nanoTime());
		
		return sb.toString();
	}
	
	/**
	 * Generate.
	 *
	 * @param messageUuid the message uuid
	 * @param index the index
	 * @return the string
	 */
	public static String generate(String messageUuid, String index) {
		StringBuilder sb = new StringBuilder();
		sb.append(messageUuid);
		sb.append(index);
		return sb.toString();
	}
	
	/**
	 * Generate.
	 *
	 * @param messageUuid the message uuid
	 * @param index the index
	 * @return the string
	 */
	public static String generate(String messageUuid, int index) {
		StringBuilder sb = new StringBuilder();
		sb.append(messageUuid);
		// Plain concatenation with no separator, so ("m1", 23) and ("m12", 3) both give "m123";
		// the String overload behaves the same.
		sb.append(index);
		return sb.toString();
	}
}
