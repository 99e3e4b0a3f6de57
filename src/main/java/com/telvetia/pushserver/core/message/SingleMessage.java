/*
 * Per-device target of one message: the push keys for the three channels, whether each channel is
 * targeted, which payload keys each platform accepts, and a device UUID. Fields are
 * package-private so that NPushItem can stamp the device UUID directly, without the setter.
 */
package com.telvetia.pushserver.core.message;

public class SingleMessage {

	String deviceMessageUuid;

	String ppcPushKey;

	String gcmPushKey;

	String apnsPushKey;

	/**
	 * Default "*" matches the accept-any-key value documented for the field of the same name in
	 * SPushItem.
	 */
	String allowedApnsPayloadKey = "*";

	String allowedGcmPayloadKey = "*";

	/**
	 * These 9999 defaults are not carried into PushItem by the converter, which sets READY
	 * instead.
	 */
	int ppcPushStatus = 9999;

	int gcmPushStatus = 9999;

	int apnsPushStatus = 9999;

	/**
	 * The "N" defaults leave every channel untargeted until a setter marks it; the converter
	 * copies these flags unchanged.
	 */
	String toPpc = "N";

	String toGcm = "N";

	String toApns = "N";

	public String getDeviceMessageUuid() {
		return deviceMessageUuid;
	}
	
	public void setDeviceMessageUuid(String deviceMessageUuid) {
		this.deviceMessageUuid = deviceMessageUuid;
	}

	public String getPpcPushKey() {
		return ppcPushKey;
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
}
