/*
 * Immutable: both fields are set once in the constructor and have no setters, so a queued item
 * cannot change while it waits.
 */
package com.telvetia.pushserver.db.queue;

import com.telvetia.platform.queue.bean.QueueItem;
import com.telvetia.pushserver.core.message.MessageType;

/**
 * DB agent work item: the uuid of a cached PushItem or MessagePushItem to be written.
 */
public class MessageItem implements QueueItem {
	private String messageUuid;
	private MessageType messageType;

	public MessageItem(String messageUuid, MessageType messageType) {
		this.messageUuid = messageUuid;
		this.messageType = messageType;
	}

	public String getMessageUuid() {
		return messageUuid;
	}

	public MessageType getMessageType() {
		return messageType;
	}
}
