/*
 * Holds one push message for one receiver together with its list of per-device SingleMessage
 * entries, the one-to-many shape that the converter later flattens into per-device PushItems. A
 * message UUID is created from the receiver field on the first call that needs it. Each add or set
 * of device messages then stamps every entry with a device UUID derived from that message UUID and
 * a running counter. Set the receiver before adding device messages, because the UUID is built
 * from it at that moment.
 */
package com.telvetia.pushserver.core.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class NPushItem implements Serializable, Item {

	private static final long serialVersionUID = 3537005847454790487L;

	private long id;

	private int messageType = 0;

	/**
	 * An empty string means no UUID yet; every device-message method tests it with equals, so it
	 * must not be set to null.
	 */
	private String messageUuid = "";

	/**
	 * a-p-n service 실제 수신자 아이디
	 */
	private String pushReceiver;

	/**
	 * a-p-n 을 사용하는 시스탬별로 unique한 ID
	 */
	private String pushGroupKey;

	/**
	 * 실제 push 메시지 데이터- json 데이터
	 */
	private String payload;

	/**
	 * PPC로 push 발송 시 BROADCAST ACTION 정보 저장
	 */
	private String ppcBroadcastAction;

	/**
	 * PPC로 push 발송 시 APPLICATION NAME 정보 저장
	 */
	private String ppcApplicationName;

	/**
	 * PPC로 push 발송 시 APPLICATION PACKAGE NAME 정보 저장
	 */
	private String ppcApplicationPackageName;

	/**
	 * PPC로 push 발송 시 PPC MODE 정보 저장
	 */
	private int ppcMode;

	private Date firstCreationDate;
	
	private Date lastUpdateDate;
	private boolean ppcSendYn = true;
	
	private int summaryCnt = 0;
	private String summaryYn = "N";
	
	/**
	 * Live list returned by getDeviceMessages; the constructor creates it empty so the add methods
	 * can append at once.
	 */
	private List<SingleMessage> deviceMessages;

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

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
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

	public boolean isPpcSendYn() {
		return ppcSendYn;
	}

	public void setPpcSendYn(boolean ppcSendYn) {
		this.ppcSendYn = ppcSendYn;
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

	/**
	 * Running device counter shared by every add and set method and never reset, so numbering
	 * continues across calls: two single adds use 0 and 1, then a list of three gets 2, 3 and 4.
	 */
	int index = 0;
	
	public NPushItem() {
		deviceMessages = new ArrayList<>();
	}
	
	
	/**
	 * Stores the message-level fields and returns the message UUID, creating it first if it is
	 * still empty.
	 */
	public String setMessageSetting(String pushReceiver,String pushGroupKey,String toPpc,String toGcm,String toApns,String payload,String allowedApnsPayloadKey,String allowedGcmPayloadKey,String ppcBroadcastAction,String ppcApplicationName,String ppcApplicationPackageName,int ppcMode) {
		this.pushReceiver = pushReceiver;
		this.pushGroupKey = pushGroupKey;
		this.payload = payload;
		this.ppcBroadcastAction = ppcBroadcastAction;
		this.ppcApplicationName = ppcApplicationName;
		this.ppcApplicationPackageName = ppcApplicationPackageName;
		this.ppcMode = ppcMode;
		
		return genMessageUuid(pushReceiver);
	}

	/**
	 * Generates from the pushReceiver field only while messageUuid is empty, so repeated calls
	 * return the same value.
	 */
	private String genMessageUuid(String serviceId) {
		if( messageUuid.equals("")) {
			this.messageUuid = MessageID.generate(pushReceiver);
		}

		return messageUuid;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(String messageUuid) {
		this.messageUuid = messageUuid;
	}
	
	/**
	 * Replaces the held list with the caller's list after stamping each entry in place; entries
	 * held before are dropped, but the counter keeps its value.
	 */
	public void setDeviceMessages(List<SingleMessage> deviceMessages) {
		
		// Must run before stamping, because each device UUID is derived from the message UUID.
		if( messageUuid.equals("")) {
			genMessageUuid(pushReceiver);
		}
		
		for( int i = 0; i< deviceMessages.size() ; i++) {
			deviceMessages.get(i).deviceMessageUuid = MessageID.generate(messageUuid, index++);
		}
		
		this.deviceMessages = deviceMessages;
	}

	public void addDeviceMessages(SingleMessage item) {
		
		if( messageUuid.equals("")) {
			genMessageUuid(pushReceiver);
		}
		
		item.deviceMessageUuid = MessageID.generate(messageUuid, index++);
		this.deviceMessages.add(item);
	}
	
	
	/**
	 * Stamps each array element, then appends the elements themselves through a fixed-size list
	 * view.
	 */
	public void addDeviceMessages(SingleMessage[] items) {
		
		if( messageUuid.equals("")) {
			genMessageUuid(pushReceiver);
		}
		
		for(int i=0; i<items.length; i++) {
			items[i].deviceMessageUuid = MessageID.generate(messageUuid, index++);
		}

		this.deviceMessages.addAll(Arrays.asList(items));
	}
	
	/**
	 * Stamps the caller's objects in place before appending them, so the caller's list also sees
	 * the new device UUIDs.
	 */
	public void addDeviceMessages(List<SingleMessage> deviceMessages) {
		
		if( messageUuid.equals("")) {
			genMessageUuid(pushReceiver);
		}
		
		for(int i=0; i<deviceMessages.size(); i++) {
			deviceMessages.get(i).deviceMessageUuid = MessageID.generate(messageUuid, index++);
		}
		
		this.deviceMessages.addAll(deviceMessages);
	}

	/**
	 * Returns a snapshot array in list order; later adds do not change it.
	 */
	public SingleMessage[] deviceMessagesToArray() {
		return deviceMessages.toArray(new SingleMessage[deviceMessages.size()]);
	}


	public List<SingleMessage> getDeviceMessages() {
		return deviceMessages;
	}
}
