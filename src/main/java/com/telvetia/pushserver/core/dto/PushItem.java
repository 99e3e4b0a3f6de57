/*
 * Holds one push message and its delivery state across three channels named ppc, gcm and apns:
 * routing keys, target flags, payload, per-channel status and fail counts, and flags that track
 * how far its database rows have been written. Each status setter may append a PushStatus snapshot
 * to an internal queue, which getStatusHistoryList drains, so deviceMessageUuid should be set
 * before any status if the snapshots are to carry it. The insertion flags are AtomicBooleans that
 * several threads can read and flip, and setInserted also clears inserting and insertDbProcess.
 * deepCopy rebuilds an item through the public setters, so it inherits their side effects.
 */
package com.telvetia.pushserver.core.dto;

import com.telvetia.pushserver.core.message.Item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushItem implements Serializable, Item {

	private static final long serialVersionUID = 5477820105623580267L;

	private long id;
	private String messageUuid;
	private int messageType;
	private int systemId;
	private String deviceMessageUuid;
	private String pushReceiver;

	private String type;

	private String pushGroupKey;
	private long pushGroupId;
	private long pushDataId;
	private long pushDeviceId;

	private String ppcPushKey;
	private String gcmPushKey;
	private String apnsPushKey;

	/**
	 * The per-channel target flags start as "N". The class stores them as plain strings without
	 * checking their value, and deepCopy carries them over unchanged.
	 */
	private String toPpc = "N";
	private String toGcm = "N";
	private String toApns = "N";

	private String payload;

	/**
	 * Both allowed-key filters start as "*". This class only stores and copies them and never
	 * interprets them.
	 */
	private String allowedApnsPayloadKey = "*";
	private String allowedGcmPayloadKey = "*";

	/**
	 * Statuses start at 9999 and are volatile, so a write on one thread is seen by later reads on
	 * others. The gcm and apns setters add no history entry for values of 9999 or more, while the
	 * ppc setter records every value.
	 */
	private volatile int ppcPushStatus = 9999;
	private volatile int gcmPushStatus = 9999;
	private volatile int apnsPushStatus = 9999;
	
	/**
	 * These are plain ints with only get and set, so changing a count means reading it, adding to
	 * it and setting it back.
	 */
	private int gcmPushFailCount;
	private int apnsPushFailCount;

	private String ppcBroadcastAction;
	private String ppcApplicationName;
	private String ppcApplicationPackageName;
	private int ppcMode;

	private Date firstCreationDate;
	private Date lastUpdateDate;

	/**
	 * Unlike the "N" string flags above, this flag is a boolean and defaults to true.
	 */
	private boolean ppcSendYn = true;
	
	/**
	 * Summary and paging defaults are count 0, flag "N" and page size 100.
	 */
	private int summaryCnt = 0;
	private String summaryYn = "N";
	private int pageSize = 100;

	/**
	 * This counter has no setter and changes only through increaseReSendCnt. deepCopy does not
	 * copy it, so a copy starts at 0.
	 */
	private int reSendCnt = 0;

	private boolean delegated = false;

	private AtomicBoolean isFromActivemq = new AtomicBoolean(false);

	private AtomicBoolean isNPushItem = new AtomicBoolean(false);

	/**
	 * The inserted, inserting and insertDbProcess flags are linked: setInserted sets the first and
	 * forces the other two to false.
	 */
	private volatile AtomicBoolean inserted = new AtomicBoolean(false);
	private volatile AtomicBoolean ppcProgressInserted = new AtomicBoolean(false);
	private volatile AtomicBoolean gcmProgressInserted = new AtomicBoolean(false);
	private volatile AtomicBoolean apnsProgressInserted = new AtomicBoolean(false);

	private volatile AtomicBoolean ppcSuccessInserted = new AtomicBoolean(false);
	private volatile AtomicBoolean gcmSuccessInserted = new AtomicBoolean(false);
	private volatile AtomicBoolean apnsSuccessInserted = new AtomicBoolean(false);

	private volatile AtomicBoolean inserting = new AtomicBoolean(false);

	private volatile AtomicBoolean isLogQueue = new AtomicBoolean(false);

	private volatile AtomicBoolean insertDbProcess = new AtomicBoolean(false);

	/**
	 * The item starts out dirty (true) until a caller clears the flag.
	 */
	private boolean isDirty = true;

	/**
	 * This is an unbounded concurrent queue. It grows by one entry for each recorded status change
	 * until getStatusHistoryList drains it or clearStatusHistoryList empties it.
	 */
	private Queue<PushStatus> statusHistory = new ConcurrentLinkedQueue<>();

	/**
	 * from and to are plain strings with no defaults, and deepCopy does not set them.
	 */
	private String from;
	private String to;
	
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getSummaryCnt() {
		return summaryCnt;
	}

	public void setSummaryCnt(int summaryCnt) {
		this.summaryCnt = summaryCnt;
	}

	public String getSummaryYn() {
		return summaryYn;
	}

	public void setSummaryYn(String summaryYn) {
		this.summaryYn = summaryYn;
	}

	public boolean isPpcSendYn() {
		return ppcSendYn;
	}

	public void setPpcSendYn(boolean ppcSendYn) {
		this.ppcSendYn = ppcSendYn;
	}

	public int getSystemId() {
		return systemId;
	}

	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPushReceiver() {
		return pushReceiver;
	}

	public void setPushReceiver(String pushReceiver) {
		this.pushReceiver = pushReceiver;
	}

	public String getPushGroupKey() {
		return pushGroupKey;
	}

	public void setPushGroupKey(String pushGroupKey) {
		this.pushGroupKey = pushGroupKey;
	}

	public String getPpcPushKey() {
		return ppcPushKey;
	}

	public String getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(String messageUuid) {
		this.messageUuid = messageUuid;
	}

	public void setPpcPushKey(String ppcPushKey) {
		this.ppcPushKey = ppcPushKey;
	}

	public String getGcmPushKey() {
		return gcmPushKey;
	}

	public void setGcmPushKey(String gcmPushKey) {
		this.gcmPushKey = gcmPushKey;
	}

	public String getApnsPushKey() {
		return apnsPushKey;
	}

	public void setApnsPushKey(String apnsPushKey) {
		this.apnsPushKey = apnsPushKey;
	}

	public String getToPpc() {
		return toPpc;
	}

	public void setToPpc(String toPpc) {
		this.toPpc = toPpc;
	}

	public String getToGcm() {
		return toGcm;
	}

	public void setToGcm(String toGcm) {
		this.toGcm = toGcm;
	}

	public String getToApns() {
		return toApns;
	}

	public void setToApns(String toApns) {
		this.toApns = toApns;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getAllowedApnsPayloadKey() {
		return allowedApnsPayloadKey;
	}

	public void setAllowedApnsPayloadKey(String allowedApnsPayloadKey) {
		this.allowedApnsPayloadKey = allowedApnsPayloadKey;
	}

	public String getAllowedGcmPayloadKey() {
		return allowedGcmPayloadKey;
	}

	public void setAllowedGcmPayloadKey(String allowedGcmPayloadKey) {
		this.allowedGcmPayloadKey = allowedGcmPayloadKey;
	}

	public int getPpcPushStatus() {
		return ppcPushStatus;
	}

	public void setPpcPushStatus(int ppcPushStatus) {
		this.ppcPushStatus = ppcPushStatus;
		// Records the new ppc value together with the current gcm and apns values. This setter has
		// no 9999 cutoff, so even setting the default value adds an entry.
		setPushStatusHistory(this.deviceMessageUuid, ppcPushStatus, this.gcmPushStatus, this.apnsPushStatus);
	}

	public int getGcmPushStatus() {
		return gcmPushStatus;
	}

	public void setGcmPushStatus(int gcmPushStatus) {
		this.gcmPushStatus = gcmPushStatus;
		// For example, setGcmPushStatus(9999) stores the value but adds no entry, while
		// setGcmPushStatus(0) queues PushStatus(uuid, current ppc, 0, current apns).
		if(gcmPushStatus < 9999)
			setPushStatusHistory(this.deviceMessageUuid, this.ppcPushStatus, gcmPushStatus, this.apnsPushStatus);
	}

	public int getApnsPushStatus() {
		return apnsPushStatus;
	}

	public void setApnsPushStatus(int apnsPushStatus) {
		this.apnsPushStatus = apnsPushStatus;
		// This uses the same cutoff as the gcm setter, and the snapshot takes the new apns value
		// with the current ppc and gcm values.
		if(apnsPushStatus < 9999)
			setPushStatusHistory(this.deviceMessageUuid, this.ppcPushStatus, this.gcmPushStatus, apnsPushStatus);
	}

	

	public String getDeviceMessageUuid() {
		return deviceMessageUuid;
	}

	public void setDeviceMessageUuid(String deviceMessageUuid) {
		this.deviceMessageUuid = deviceMessageUuid;
	}
	

	/**
	 * Takes the uuid and the three status values as they are at the time of the call. An item
	 * whose deviceMessageUuid is assigned after a status change keeps entries holding the earlier
	 * uuid, or null if none was set yet.
	 */
	private void setPushStatusHistory(String devicemessageUuid, int ppcPushStatus, int gcmPushStatus, int apnsPushStatus) {
		this.statusHistory.add(new PushStatus(devicemessageUuid, ppcPushStatus, gcmPushStatus, apnsPushStatus));
	}

	public int getGcmPushFailCount() {
		return gcmPushFailCount;
	}

	public void setGcmPushFailCount(int gcmPushFailCount) {
		this.gcmPushFailCount = gcmPushFailCount;
	}

	public int getApnsPushFailCount() {
		return apnsPushFailCount;
	}

	public void setApnsPushFailCount(int apnsPushFailCount) {
		this.apnsPushFailCount = apnsPushFailCount;
	}

	public String getPpcBroadcastAction() {
		return ppcBroadcastAction;
	}

	public void setPpcBroadcastAction(String ppcBroadcastAction) {
		this.ppcBroadcastAction = ppcBroadcastAction;
	}

	public String getPpcApplicationName() {
		return ppcApplicationName;
	}

	public void setPpcApplicationName(String ppcApplicationName) {
		this.ppcApplicationName = ppcApplicationName;
	}

	public String getPpcApplicationPackageName() {
		return ppcApplicationPackageName;
	}

	public void setPpcApplicationPackageName(String ppcApplicationPackageName) {
		this.ppcApplicationPackageName = ppcApplicationPackageName;
	}

	public int getPpcMode() {
		return ppcMode;
	}

	public void setPpcMode(int ppcMode) {
		this.ppcMode = ppcMode;
	}

	public Date getFirstCreationDate() {
		return firstCreationDate;
	}

	public void setFirstCreationDate(Date firstCreationDate) {
		this.firstCreationDate = firstCreationDate;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public int getReSendCnt() {
		return reSendCnt;
	}

	/**
	 * The method is synchronized so that concurrent callers do not lose increments to the
	 * non-atomic ++.
	 */
	public synchronized void increaseReSendCnt(){
		this.reSendCnt++;
	}

	public boolean isInserted(){
		return inserted.get();
	}

	/**
	 * Recording the insert result also ends the in-progress state: inserting and insertDbProcess
	 * both become false, whether the argument is true or false.
	 */
	public void setInserted(boolean inserted){
		this.inserted.set(inserted);
		this.inserting.set(false);
		this.insertDbProcess.set(false);
	}

	public boolean isInserting(){
		return inserting.get();
	}

	public void setInserting(boolean inserted){
		this.inserting.set(inserted);
	}

	public boolean isPpcSuccessInserted(){
		return ppcSuccessInserted.get();
	}

	public void setPpcSuccessInserted(boolean inserted){
		this.ppcSuccessInserted.set(inserted);
	}

	public boolean isGcmSuccessInserted(){
		return gcmSuccessInserted.get();
	}

	public void setGcmSuccessInserted(boolean inserted){
		this.gcmSuccessInserted.set(inserted);
	}

	public boolean isApnsSuccessInserted(){
		return apnsSuccessInserted.get();
	}

	public void setApnsSuccessInserted(boolean inserted){
		this.apnsSuccessInserted.set(inserted);
	}

	public boolean isPpcProgressInserted(){
		return ppcProgressInserted.get();
	}

	public void setPpcProgressInserted(boolean inserted){
		this.ppcProgressInserted.set(inserted);
	}

	public boolean isGcmProgressInserted(){
		return gcmProgressInserted.get();
	}

	public void setGcmProgressInserted(boolean inserted){
		this.gcmProgressInserted.set(inserted);
	}

	public boolean isApnsProgressInserted(){
		return apnsProgressInserted.get();
	}

	public void setApnsProgressInserted(boolean inserted){
		this.apnsProgressInserted.set(inserted);
	}

	public boolean isInsertDBProcess(){
		return insertDbProcess.get();
	}

	public void setInsertDBProcess(boolean inserted){
		this.insertDbProcess.set(inserted);
	}

	/**
	 * Drains the queue rather than copying it. Each polled entry is removed, and the list keeps
	 * insertion order. A second call returns an empty list unless new statuses were recorded in
	 * between, and entries that other threads add during the loop may end up in this list.
	 */
	public List<PushStatus> getStatusHistoryList(){
		List<PushStatus> pushStatusList  = new ArrayList<>();

		while(!statusHistory.isEmpty()){
			pushStatusList.add(statusHistory.poll());
		}

		return pushStatusList;
	}

	/**
	 * Discards all pending snapshots without returning them.
	 */
	public void clearStatusHistoryList(){
		this.statusHistory.clear();
	}

	public boolean isNPushItem() {
		return isNPushItem.get();
	}

	public void setNPushItem(boolean isNPushItem) {
		this.isNPushItem.set(isNPushItem);
	}

	public boolean isLogQueue() {
		return isLogQueue.get();
	}

	public void setLogQueue(boolean isLogQueue) {
		this.isLogQueue.set(isLogQueue);
	}

	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public boolean isDelegated() {
		return delegated;
	}

	public void setDelegated(boolean delegated) {
		this.delegated = delegated;
	}

	public boolean isFromActivemq() {
		return isFromActivemq.get();
	}

	public void setFromActivemq(boolean isFromActivemq) {
		this.isFromActivemq.set(isFromActivemq);
	}

	public long getPushGroupId() {
		return pushGroupId;
	}

	public void setPushGroupId(long pushGroupId) {
		this.pushGroupId = pushGroupId;
	}

	public long getPushDataId() {
		return pushDataId;
	}

	public void setPushDataId(long pushDataId) {
		this.pushDataId = pushDataId;
	}

	public long getPushDeviceId() {
		return pushDeviceId;
	}

	public void setPushDeviceId(long pushDeviceId) {
		this.pushDeviceId = pushDeviceId;
	}

	/**
	 * Builds a fresh item one field at a time through the setters. Fields with no call here
	 * (reSendCnt, from, to, type and the source's pending history) keep their defaults in the
	 * copy. The Date objects are shared by reference, not cloned. The AtomicBoolean holders are
	 * new objects that take the source's values.
	 */
	public PushItem deepCopy(){
		PushItem temp = new PushItem();

		temp.setId(this.getId());
		temp.setMessageUuid(this.getMessageUuid());
		temp.setSystemId(this.getSystemId());
		// deviceMessageUuid is set before the statuses, so the history entries that the status
		// setters queue in the copy carry it.
		temp.setDeviceMessageUuid(this.getDeviceMessageUuid());
		temp.setPushReceiver(this.getPushReceiver());
		temp.setPushGroupKey(this.getPushGroupKey());
		temp.setPushGroupId(this.getPushGroupId());
		temp.setPushDataId(this.getPushDataId());
		temp.setPushDeviceId(this.getPushDeviceId());
		temp.setPpcPushKey(this.getPpcPushKey());
		temp.setGcmPushKey(this.getGcmPushKey());
		temp.setApnsPushKey(this.getApnsPushKey());
		temp.setToPpc(this.getToPpc());
		temp.setToGcm(this.getToGcm());
		temp.setToApns(this.getToApns());
		temp.setPayload(this.getPayload());
		temp.setAllowedApnsPayloadKey(this.getAllowedApnsPayloadKey());
		temp.setAllowedGcmPayloadKey(this.getAllowedGcmPayloadKey());
		// While ppc is set, the copy's gcm and apns values are still 9999. Worked example: source
		// statuses 0/0/9999 give two entries, (uuid,0,9999,9999) and then (uuid,0,0,9999).
		// Statuses 9999/9999/9999 give just one entry.
		temp.setPpcPushStatus(this.getPpcPushStatus());
		temp.setGcmPushStatus(this.getGcmPushStatus());
		temp.setApnsPushStatus(this.getApnsPushStatus());
		temp.setGcmPushFailCount(this.getGcmPushFailCount());
		temp.setApnsPushFailCount(this.getApnsPushFailCount());
		temp.setPpcBroadcastAction(this.getPpcBroadcastAction());
		temp.setPpcApplicationName(this.getPpcApplicationName());
		temp.setPpcApplicationPackageName(this.getPpcApplicationPackageName());
		temp.setPpcMode(this.getPpcMode());
		temp.setMessageType(this.getMessageType());
		temp.setFirstCreationDate(this.getFirstCreationDate());
		temp.setLastUpdateDate(this.getLastUpdateDate());

		temp.setPpcSendYn(this.isPpcSendYn());
		temp.setSummaryCnt(this.getSummaryCnt());
		temp.setSummaryYn(this.getSummaryYn());
		temp.setPageSize(this.getPageSize());

		temp.setDelegated(this.isDelegated());
		temp.setFromActivemq(this.isFromActivemq());

		temp.setNPushItem(this.isNPushItem());

		// setInserted clears inserting and insertDbProcess, so those two have to be copied after
		// it, as they are below. Copying them first would leave both false in every copy.
		temp.setInserted(this.isInserted());
		temp.setPpcProgressInserted(this.isPpcProgressInserted());
		temp.setGcmProgressInserted(this.isGcmProgressInserted());
		temp.setApnsProgressInserted(this.isApnsProgressInserted());
		temp.setPpcSuccessInserted(this.isPpcSuccessInserted());
		temp.setGcmSuccessInserted(this.isGcmSuccessInserted());
		temp.setApnsSuccessInserted(this.isApnsSuccessInserted());

		temp.setLogQueue(this.isLogQueue());
		temp.setDirty(this.isDirty());
		temp.setInserting(this.isInserting());
		temp.setInsertDBProcess(this.isInsertDBProcess());

		return temp;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
