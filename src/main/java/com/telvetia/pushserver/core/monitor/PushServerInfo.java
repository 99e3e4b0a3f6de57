/*
 * A serializable monitoring snapshot of one push-server node. It holds queue and cache sizes,
 * message counters, scheduler state, host and JVM descriptors, configuration timestamps and
 * per-service license figures. Almost every value sits in its own field with a plain getter and
 * setter that do no checking, conversion or locking, so a caller gets back exactly what was set.
 * Only setServiceLicenseInfo reshapes its input: it flattens a two-level map keyed by service into
 * one map with prefixed keys. Because the class is Serializable with a fixed serialVersionUID, its
 * field set is part of the form that serialized copies carry.
 */
package com.telvetia.pushserver.core.monitor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PushServerInfo implements Serializable {
	/**
	 * Serialized streams carry this number, and deserialization rejects a stream whose number
	 * differs from the class's, so changing it cuts off copies written earlier.
	 */
	private static final long serialVersionUID = -3950890933100627584L;
	/**
	 * No constructor sets this, so it stays null until setSystemId is called.
	 */
	String systemId;
	
	/**
	 * Queue depths are int and start at 0, so a 0 read back cannot be told apart from a value that
	 * was never set.
	 */
	int restPushItemListQueueSize = 0;
	int persistentRequestQueueSize = 0;
	int dbAgentMessageQueueSize = 0;
	int dbAgentPushKeyQueueSize = 0;
	int activemqReceiverQueueSize = 0;
	
	int gcmQueueSize = 0;
	int apnsQueueSize = 0;
	
	int pushKeyBroadcastQueueSize = 0;
	int keepAliveQueueSize = 0;	
	
	/**
	 * The resend sizes are kept apart from the GCM and APNS queue sizes above and are set
	 * independently of them.
	 */
	int reSendGcmPushItemSize = 0;
	int reSendApnsPushItemSize = 0;
	
	/**
	 * Cache sizes and the message counters below are long. Each setter overwrites the value rather
	 * than adding to it, so any counting or resetting is done by the caller.
	 */
	long pushKeyCacheSize = 0;
	long pushItemCacheSize = 0;
	long mPushItemCacheSize = 0;
	long pushMessageBoxCacheSize = 0;
	
	long receivedMessageCnt = 0;
	long sentMessageCnt = 0;
	long delegatedMessageCnt = 0;
	long gcmMessageCnt = 0;
	long apnsMessageCnt = 0;
	
	/**
	 * Defaults to false, so a fresh snapshot that was never updated reads as not stable.
	 */
	boolean isStable = false;
	
	/**
	 * Unlike most fields these are private, so other code in the package must use the accessors.
	 * Both timestamps stay 0 until set.
	 */
	private long lastMessageSchedulerExecutedTime = 0;
	private long lastPushKeySchedulerExecutedTime = 0;
	
	private boolean isMessageSchedulerExecuting = false;
	private boolean isPushKeySchedulerExecuting = false;

	/**
	 * Host and JVM descriptors are stored as strings, the processor count included. They stay null
	 * until set, so readers must allow for null.
	 */
	String javaVersion = null ;
	String availableProcessors = null;
	String arch = null;
	String oSName = null;
	long serverLoggingTime = 0;
	String serverStatus = null;
	String memoryUsage = null;
	/**
	 * Stored as given; nothing here limits it to a 0 to 100 range or ties it to memoryUsage.
	 */
	float memoryPercentUsage = 0;
	
	float cpuUtilization = 0;
	String uptime = null;
	long ioSessionTotalCount = 0;
	
	long lastConfigurationUpdate = 0;
	long lastAuthConfigurationUpdate = 0;
	
	/**
	 * These four start as an empty string, while tasPort starts as null. When unset, they read
	 * back as "" but the port reads back as null.
	 */
	String tasReceiverBufferSize = "";
	String tasSenderBufferSize = "";
	String tasBacklogSize = "";
	String activemqIp = "";
	String tasPort=null;
	/**
	 * Filled only by setServiceLicenseInfo with a non-null argument, so getServiceLicenseInfo
	 * returns null before that.
	 */
	Map<String, Object> serviceLicenseInfo;
	

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public int getRestPushItemListQueueSize() {
		return restPushItemListQueueSize;
	}

	public void setRestPushItemListQueueSize(int restPushItemListQueueSize) {
		this.restPushItemListQueueSize = restPushItemListQueueSize;
	}
	
	public int getPersistentRequestQueueSize() {
		return persistentRequestQueueSize;
	}

	public void setPersistentRequestQueueSize(int persistentRequestQueueSize) {
		this.persistentRequestQueueSize = persistentRequestQueueSize;
	}

	public int getDbAgentMessageQueueSize() {
		return dbAgentMessageQueueSize;
	}

	public void setDbAgentMessageQueueSize(int dbAgentMessageQueueSize) {
		this.dbAgentMessageQueueSize = dbAgentMessageQueueSize;
	}

	public int getDbAgentPushKeyQueueSize() {
		return dbAgentPushKeyQueueSize;
	}

	public void setDbAgentPushKeyQueueSize(int dbAgentPushKeyQueueSize) {
		this.dbAgentPushKeyQueueSize = dbAgentPushKeyQueueSize;
	}

	public int getActivemqReceiverQueueSize() {
		return activemqReceiverQueueSize;
	}

	public void setActivemqReceiverQueueSize(int activemqReceiverQueueSize) {
		this.activemqReceiverQueueSize = activemqReceiverQueueSize;
	}
	
	public int getGcmQueueSize() {
		return gcmQueueSize;
	}

	public void setGcmQueueSize(int gcmQueueSize) {
		this.gcmQueueSize = gcmQueueSize;
	}

	public int getApnsQueueSize() {
		return apnsQueueSize;
	}

	public void setApnsQueueSize(int apnsQueueSize) {
		this.apnsQueueSize = apnsQueueSize;
	}
	public int getPushKeyBroadcastQueueSize() {
		return pushKeyBroadcastQueueSize;
	}

	public void setPushKeyBroadcastQueueSize(int pushKeyBroadcastQueueSize) {
		this.pushKeyBroadcastQueueSize = pushKeyBroadcastQueueSize;
	}

	public int getKeepAliveQueueSize() {
		return keepAliveQueueSize;
	}

	public void setKeepAliveQueueSize(int keepAliveQueueSize) {
		this.keepAliveQueueSize = keepAliveQueueSize;
	}

	public int getReSendGcmPushItemSize() {
		return reSendGcmPushItemSize;
	}

	public void setReSendGcmPushItemSize(int reSendGcmPushItemSize) {
		this.reSendGcmPushItemSize = reSendGcmPushItemSize;
	}

	public int getReSendApnsPushItemSize() {
		return reSendApnsPushItemSize;
	}

	public void setReSendApnsPushItemSize(int reSendApnsPushItemSize) {
		this.reSendApnsPushItemSize = reSendApnsPushItemSize;
	}

	public long getPushKeyCacheSize() {
		return pushKeyCacheSize;
	}

	public void setPushKeyCacheSize(long pushKeyCacheSize) {
		this.pushKeyCacheSize = pushKeyCacheSize;
	}

	public long getPushItemCacheSize() {
		return pushItemCacheSize;
	}

	public void setPushItemCacheSize(long pushItemCacheSize) {
		this.pushItemCacheSize = pushItemCacheSize;
	}

	public long getmPushItemCacheSize() {
		return mPushItemCacheSize;
	}

	public void setmPushItemCacheSize(long mPushItemCacheSize) {
		this.mPushItemCacheSize = mPushItemCacheSize;
	}

	public long getPushMessageBoxCacheSize() {
		return pushMessageBoxCacheSize;
	}

	public void setPushMessageBoxCacheSize(long pushMessageBoxCacheSize) {
		this.pushMessageBoxCacheSize = pushMessageBoxCacheSize;
	}
	

	public long getReceivedMessageCnt() {
		return receivedMessageCnt;
	}

	public void setReceivedMessageCnt(long receivedMessageCnt) {
		this.receivedMessageCnt = receivedMessageCnt;
	}

	public long getSentMessageCnt() {
		return sentMessageCnt;
	}

	public void setSentMessageCnt(long sentMessageCnt) {
		this.sentMessageCnt = sentMessageCnt;
	}
	
	/**
	 * Returns the stored map itself, so any change a caller makes to it shows up in this snapshot
	 * and in later serialization.
	 */
	public Map<String, Object> getServiceLicenseInfo() {
		return serviceLicenseInfo;
	}
	
	/**
	 * Takes a map of service name to figure map and stores a flat map of prefixed keys. Note that
	 * the getter's type, Map<String, Object>, differs from this parameter type.
	 */
	public void setServiceLicenseInfo(Map<String, Map<String, Long>> licenseInfo){
		
		// A null argument returns here and keeps the map set earlier, rather than clearing it.
		if(licenseInfo==null)return;
		// A new map is built and assigned only at the end, so keys from an earlier call do not
		// remain once a service drops out.
		Map<String,Object> t = new HashMap<String, Object>();
		// Each service yields four keys: its name plus a suffix. Example: service "A" with
		// {MAX_SEND_MESSAGES_PER_MIN=100, SENT_MESSAGES_PER_MIN=40} gives
		// A_MAX_SEND_MESSAGES_PER_MIN=100 and A_SENT_MESSAGES_PER_MIN=40, while
		// A_MAX_DEVICE_CONNECTED and A_CUR_DEVICE_CONNECTED map to null, since a missed lookup
		// returns null and HashMap stores it. A service whose inner map is null throws
		// NullPointerException here; the field then keeps its old value.
		for(String service: licenseInfo.keySet()){
			t.put(service+"_MAX_SEND_MESSAGES_PER_MIN", licenseInfo.get(service).get("MAX_SEND_MESSAGES_PER_MIN"));
			t.put(service+"_SENT_MESSAGES_PER_MIN", licenseInfo.get(service).get("SENT_MESSAGES_PER_MIN"));
			t.put(service+"_MAX_DEVICE_CONNECTED", licenseInfo.get(service).get("MAX_DEVICE_CONNECTED"));
			t.put(service+"_CUR_DEVICE_CONNECTED", licenseInfo.get(service).get("CUR_DEVICE_CONNECTED"));
		}
		this.serviceLicenseInfo = t;
	}
	

	public long getDelegatedMessageCnt() {
		return delegatedMessageCnt;
	}

	public void setDelegatedMessageCnt(long delegatedMessageCnt) {
		this.delegatedMessageCnt = delegatedMessageCnt;
	}

	
	public long getGcmMessageCnt() {
		return gcmMessageCnt;
	}

	public void setGcmMessageCnt(long gcmMessageCnt) {
		this.gcmMessageCnt = gcmMessageCnt;
	}

	public long getApnsMessageCnt() {
		return apnsMessageCnt;
	}

	public void setApnsMessageCnt(long apnsMessageCnt) {
		this.apnsMessageCnt = apnsMessageCnt;
	}

	/**
	 * The boolean follows the is/set naming form, so the accessor is isStable and the setter is
	 * setStable.
	 */
	public boolean isStable() {
		return isStable;
	}

	public void setStable(boolean isStable) {
		this.isStable = isStable;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public String getAvailableProcessors() {
		return availableProcessors;
	}

	public String getArch() {
		return arch;
	}

	public String getoSName() {
		return oSName;
	}

	public String getServerStatus() {
		return serverStatus;
	}

	public String getMemoryUsage() {
		return memoryUsage;
	}
	
	public String getUptime() {
		return uptime;
	}

	public String getTasReceiverBufferSize() {
		return tasReceiverBufferSize;
	}

	public String getTasSenderBufferSize() {
		return tasSenderBufferSize;
	}
	
	public String getTasBacklogSize() {
		return tasBacklogSize;
	}
	
	public String getTasPort() {
		return tasPort;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public void setAvailableProcessors(String availableProcessors) {
		this.availableProcessors = availableProcessors;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public void setoSName(String oSName) {
		this.oSName = oSName;
	}

	public void setServerStatus(String serverStatus) {
		this.serverStatus = serverStatus;
	}

	public void setMemoryUsage(String memoryUsage) {
		this.memoryUsage = memoryUsage;
	}

	public void setUptime(String uptime) {
		this.uptime = uptime;
	}

	public void setTasReceiverBufferSize(String tasReceiverBufferSize) {
		this.tasReceiverBufferSize = tasReceiverBufferSize;
	}



	public void setTasSenderBufferSize(String tasSenderBufferSize) {
		this.tasSenderBufferSize = tasSenderBufferSize;
	}

	public void setTasBacklogSize(String tasBacklogSize) {
		this.tasBacklogSize = tasBacklogSize;
	}
	
	public void setTasPort(String tasPort) {
		this.tasPort = tasPort;
	}

	/**
	 * Starts at 0; the setter stores the given value unchanged in whatever unit the caller uses.
	 */
	public long getServerLoggingTime() {
		return serverLoggingTime;
	}

	public void setServerLoggingTime(long serverLoggingTime) {
		this.serverLoggingTime = serverLoggingTime;
	}

	public long getLastConfigurationUpdate() {
		return lastConfigurationUpdate;
	}

	public void setLastConfigurationUpdate(long lastConfigurationUpdate) {
		this.lastConfigurationUpdate = lastConfigurationUpdate;
	}

	public long getLastAuthConfigurationUpdate() {
		return lastAuthConfigurationUpdate;
	}

	public void setLastAuthConfigurationUpdate(long lastAuthConfigurationUpdate) {
		this.lastAuthConfigurationUpdate = lastAuthConfigurationUpdate;
	}

	public float getMemoryPercentUsage() {
		return memoryPercentUsage;
	}

	public void setMemoryPercentUsage(float memoryPercentUsage) {
		this.memoryPercentUsage = memoryPercentUsage;
	}

	
	public float getCpuUtilization() {
		return cpuUtilization;
	}

	public void setCpuUtilization(float cpuUtilization) {
		this.cpuUtilization = cpuUtilization;
	}

	public long getIoSessionTotalCount() {
		return ioSessionTotalCount;
	}

	public void setIoSessionTotalCount(long ioSessionTotalCount) {
		this.ioSessionTotalCount = ioSessionTotalCount;
	}

	public String getActivemqIp() {
		return activemqIp;
	}

	public void setActivemqIp(String activemqIp) {
		this.activemqIp = activemqIp;
	}

	/**
	 * Returns 0 until a setter has recorded a run, so 0 means no run has been recorded.
	 */
	public long getLastMessageSchedulerExecutedTime() {
		return lastMessageSchedulerExecutedTime;
	}

	public void setLastMessageSchedulerExecutedTime(
			long lastMessageSchedulerExecutedTime) {
		this.lastMessageSchedulerExecutedTime = lastMessageSchedulerExecutedTime;
	}

	public long getLastPushKeySchedulerExecutedTime() {
		return lastPushKeySchedulerExecutedTime;
	}

	public void setLastPushKeySchedulerExecutedTime(
			long lastPushKeySchedulerExecutedTime) {
		this.lastPushKeySchedulerExecutedTime = lastPushKeySchedulerExecutedTime;
	}

	/**
	 * Both executing flags start false and change only through their setters. Nothing here pairs
	 * them with the executed-time fields, so callers keep the two consistent.
	 */
	public boolean isMessageSchedulerExecuting() {
		return isMessageSchedulerExecuting;
	}

	public void setMessageSchedulerExecuting(boolean isMessageSchedulerExecuting) {
		this.isMessageSchedulerExecuting = isMessageSchedulerExecuting;
	}

	public boolean isPushKeySchedulerExecuting() {
		return isPushKeySchedulerExecuting;
	}

	public void setPushKeySchedulerExecuting(boolean isPushKeySchedulerExecuting) {
		this.isPushKeySchedulerExecuting = isPushKeySchedulerExecuting;
	}

}
