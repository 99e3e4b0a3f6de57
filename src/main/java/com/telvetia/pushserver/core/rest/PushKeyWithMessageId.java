package com.telvetia.pushserver.core.rest;

/**
 * 푸시 키와 디바이스 메시지 ID 쌍
 *
 */
public class PushKeyWithMessageId {

    /**
     * 푸시 키
     */
    private String pushKey = "";
    
    /**
     * 디바이스 메시지 ID
     */
    private String deviceMessageId = "";

	/**
	 * Both fields start as empty strings, so the getters return non-null unless a setter was given
	 * null.
	 */
	public String getPushKey() {
		return pushKey;
	}

	public void setPushKey(String pushKey) {
		this.pushKey = pushKey;
	}

	public String getDeviceMessageId() {
		return deviceMessageId;
	}

	public void setDeviceMessageId(String deviceMessageId) {
		this.deviceMessageId = deviceMessageId;
	}
}
