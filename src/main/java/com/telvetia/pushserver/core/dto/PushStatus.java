/*
 * Records one snapshot of the ppc, gcm and apns statuses for a device message uuid. PushItem
 * builds one each time it records a status change and queues it until getStatusHistoryList drains
 * the queue. It is Serializable, like the PushItem whose queue holds it.
 */
package com.telvetia.pushserver.core.dto;

import com.telvetia.pushserver.core.message.Item;

import java.io.Serializable;

public class PushStatus implements Item, Serializable{

	private static final long serialVersionUID = -4957411896973098303L;

	private String deviceMessageUuid;

	private int ppcPushStatus;
	private int gcmPushStatus;
	private int apnsPushStatus;

	/**
	 * All four values are set at once and stored exactly as given. No check here applies the 9999
	 * cutoff that PushItem uses when it decides whether to record.
	 */
	public PushStatus(String deviceMessageUuid, int ppcPushStatus, int gcmPushStatus, int apnsPushStatus){
		this.deviceMessageUuid = deviceMessageUuid;
		this.ppcPushStatus = ppcPushStatus;
		this.gcmPushStatus = gcmPushStatus;
		this.apnsPushStatus = apnsPushStatus;
	}

	public int getPpcPushStatus() {
		return ppcPushStatus;
	}

	public void setPpcPushStatus(int ppcPushStatus) {
		this.ppcPushStatus = ppcPushStatus;
	}

	public int getGcmPushStatus() {
		return gcmPushStatus;
	}

	public void setGcmPushStatus(int gcmPushStatus) {
		this.gcmPushStatus = gcmPushStatus;
	}

	public int getApnsPushStatus() {
		return apnsPushStatus;
	}

	public void setApnsPushStatus(int apnsPushStatus) {
		this.apnsPushStatus = apnsPushStatus;
	}

	public String getDeviceMessageUuid() {
		return deviceMessageUuid;
	}

	public void setDeviceMessageUuid(String deviceMessageUuid) {
		this.deviceMessageUuid = deviceMessageUuid;
	}
}
