/*
 * Defines the shared string names for message header properties used across the push server. The
 * nested Type class groups a second set of named values. The file has no logic.
 */
package com.telvetia.pushserver.core.config;

public class JMSMessageHeader {
	public static class Type {
		public static final String REQ_TO_PBS = "reqToPbs";
		public static final String PUSH_SCHEDULER = "pushScheduler";
		public static final String STATUS_SCHEDULER = "statusScheduler";
		public static final String QUEUE_ROUTER = "queueRouter";
	}

	public static final String MESSAGE_ID = "messageId";
	public static final String IS_ERROR = "isError";
	public static final String SESSION_ID = "sessionId";
	public static final String PUSH_KEY = "pushKey";
	public static final String SYSTEM_ID = "systemId";
	public static final String TARGET_QUEUE = "targetQueue";
	public static final String ACTION = "action";
	public static final String MESSAGE_TYPE = "messageType";
	public static final String INVOKED = "invoked";
	/**
	 * Unlike the other custom property names, this is the standard JMS correlation-ID header name.
	 */
	public static final String CORRELATION_ID = "JMSCorrelationID";
}
