/*
 * Defines push delivery outcome codes, each with fixed text, and resolves a numeric code back to
 * its constant through a map built on the first synchronized lookup. By their texts, 0 and 1 cover
 * delivery to the client and SMS fallback. The 1000s cover session, acknowledgement and queue
 * outcomes, and the 9000s cover service hand-off and scheduler states. toString gives a
 * code-and-text form in place of the constant name.
 */
package com.telvetia.pushserver.core.constant;

import java.util.HashMap;
import java.util.Map;

public enum PushStatus {
	/**
	 * Code 0 is the single success value; SMS_SENT at 1 is the only other code below 1000.
	 */
	SUCCESS(0, "Ppc received a message."),
	SMS_SENT(1, "Message was sent by SMS"),
	SESSION_NOT_SEARCHED(1001, "Target Ppc session was not searched through server sessions"),
	SESSION_NOT_SEARCHED_NO_PERSISTENT(1007, "Target Ppc session was not searched through server sessions"),
	SESSION_NOT_BROADCAST(1002, "Target Application does not responsed so that ppc ps reponses 1002"),
	SENT_TO_ACTIVEMQ_NO_PERSISTENT(1004, "When no persistent data is recevied, the data is set to 1004"),
	NO_ACK(1005, "Persistent data is sent to session, but no reponse"),
	NO_ACK_FRONT(1006, "Persistent data is sent to session through a terminal request, but no reponse"),
	NO_ACK_NO_PERSISTENT(1008, "No Persistent data is sent to session, but no reponse"),
	NO_SEARCHED_TARGET_QUEUE(1009, "Target Active MQ Queue for Push key of persistent data is not searched"),
	NO_SEARCHED_TARGET_QUEUE_NO_PERSISTENT(1010, "Target Active MQ Queue for Push key of no persistent data is not searched"),
	SENT_HOLD(1011, "After Recreation of a session , push messages are held before getting a list of unaccepted push data "),
	PERSISTEN_REQUEST(1012, "After Recreation of a session , push messages are held before getting a list of unaccepted push data "),

	/**
	 * This shares code 1012 with PERSISTEN_REQUEST. The map keeps the first constant of a code, so
	 * getPushStatus(1012) returns PERSISTEN_REQUEST, the status stored with that code.
	 */
	PFS_RECEIVED(1012, "Push messages arrive in initial point of pfs server"),

	ETC_EXCEPTION(1999, "ETC ERROR"),
	SENT_TO_PUSH_SERVICE_PPC_MODE_0(9001, "In ppc mode 0, push messages are sent to push service"),
	PUSH_KEY_EMPTY(9002, "a push key in the push messages is empty"),
	SENT_TO_PUSH_SERVICE_PPC_MODE_1(9003, "In ppc mode 1, push messages are sent to push service"),
	NO_FOUND_PUSH_KEY_MEMORY(9997, "Push key is not found in memory"),
	REREADY(9998, "Re-Ready status to be selected by scheduler"),
	READY(9999, "Ready status to be selected by scheduler"),
	ERROR(10000, "ERROR");

    private Integer code;
    private String description;
    
    PushStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }
    
    /**
     * Returns null for any code not declared here. The first call builds the map, and later calls
     * reuse it under the same class lock.
     */
    public static synchronized PushStatus getPushStatus(int code) {
        if (codeToStatusMapping == null) { initMapping(); }
        return codeToStatusMapping.get(code);
    }
    
    /**
     * Uniqueness of codes is not checked here. A repeated code keeps the earlier constant in the
     * lookup.
     */
    private static void initMapping() {
        codeToStatusMapping = new HashMap<Integer, PushStatus>();
        for (PushStatus s : values()) {
            codeToStatusMapping.putIfAbsent(s.code, s);
        }
    }

    /**
     * Null until the first getPushStatus call, which is the only place it is read or written.
     */
    private static Map<Integer, PushStatus> codeToStatusMapping;

    public int getCode() { return this.code; }
    public String getDescription() { return this.description; }
    
    /**
     * Replaces the enum default of printing the constant name, so SUCCESS renders as
     * Status{code=0, description='Ppc received a message.'}.
     */
    public String toString(){
        final StringBuilder sb = new StringBuilder();
        sb.append("Status");
        sb.append("{code=").append(this.code);
        sb.append(", description='").append(this.description).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
