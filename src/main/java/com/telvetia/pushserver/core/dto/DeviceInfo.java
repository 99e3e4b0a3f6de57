package com.telvetia.pushserver.core.dto;

/**
 * OS type and GCM or APNS token of the device that holds a private push key.
 */
public class DeviceInfo {
	private String deviceType;
	private String ppcPushKey;
	private String pushKey;

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getPpcPushKey() {
		return ppcPushKey;
	}

	public void setPpcPushKey(String ppcPushKey) {
		this.ppcPushKey = ppcPushKey;
	}

	public String getPushKey() {
		return pushKey;
	}

	public void setPushKey(String pushKey) {
		this.pushKey = pushKey;
	}
}
