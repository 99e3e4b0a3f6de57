/*
 * Maps a cache name string back to one of two enum constants, each describing whether a message
 * targets one device or several, using a lookup map built once on first use.
 */
package com.telvetia.pushserver.core.message;

import java.util.HashMap;
import java.util.Map;

public enum MessageType {
	PushItem ("PushItem", "A single message to a single device"),
	MessagePushItem ("MessagePushItem", "A single message to multi device");

	private String cacheName;
	private String description;

	private static Map<String, MessageType> cacheNameToStatusMapping;

	MessageType ( String cacheName, String description) {
		this.cacheName = cacheName;
		this.description = description;
	}

	/**
	 * Synchronized so the lazy map build on the first call runs only once; an unknown or null name
	 * returns null, while "MessagePushItem" returns the MessagePushItem constant.
	 */
	public static synchronized MessageType getMessageType (String messageType) {
		if (cacheNameToStatusMapping == null) {
			initMapping();
		}
		return cacheNameToStatusMapping.get(messageType);
	}

	// 변환수단 생성
	private static void initMapping() {
		cacheNameToStatusMapping = new HashMap<String, MessageType>();
		for (MessageType s : values()) {
			cacheNameToStatusMapping.put(s.cacheName, s);
		}
	}

	/**
	 * @return the cacheName
	 */
	public String getCacheName() {
		return cacheName;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}


	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// The text starts with the word Status, not with the constant's name.
		sb.append("Status");
		sb.append("{cacheName=").append(cacheName);
		sb.append(", description='").append(description).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
