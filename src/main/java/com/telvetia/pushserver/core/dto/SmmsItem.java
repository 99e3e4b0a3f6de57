/*
 * Carries one text-message request: the push id it belongs to, sender and receiver numbers, a
 * general type code with separate SMS and MMS sub-type fields, bodies for each kind, a callback
 * URL, per-channel target flags and an int id. Fields are only stored and returned. No setter
 * checks or links type, smsType and mmsType, so callers must keep them consistent with each other
 * and with whichever message body they fill.
 */
package com.telvetia.pushserver.core.dto;

import java.io.Serializable;

public class SmmsItem implements Serializable{

	private static final long serialVersionUID = -5684973585382496711L;

	/**
	 * pushId is a long, matching the long ids on PushItem, while smsId below is an int.
	 */
	private long pushId; //푸시ID
	private String sender; //메시지 발신번호
	private String msisdn; //수신자 전화번호
	private String type; //메시지 타입(S:SMS, L:LMS, M:MMS)
	private String smsType; //메시지 타입(S:SMS, L:LMS)
	private String mmsType; //메시지 타입(M:MMS)
	private String smsMessage; //SMS, LMS 메시지
	private String smsCallbackUrl; //SMS, LMS 콜백 URL
	private String mmsMessage; //MMS 메시지

	/**
	 * Unlike the "N" defaults on PushItem, these channel flags have no initial value and stay null
	 * until set.
	 */
	private String toPpc;
	private String toApns;
	private String toGcm;
	private int smsId;

	public long getPushId() {
		return pushId;
	}
	public void setPushId(long pushId) {
		this.pushId = pushId;
	}

	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getMsisdn() {
		return msisdn;
	}
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getSmsType() {
		return smsType;
	}
	public void setSmsType(String smsType) {
		this.smsType = smsType;
	}

	public String getMmsType() {
		return mmsType;
	}
	public void setMmsType(String mmsType) {
		this.mmsType = mmsType;
	}

	public String getSmsMessage() {
		return smsMessage;
	}
	public void setSmsMessage(String smsMessage) {
		this.smsMessage = smsMessage;
	}

	public String getSmsCallbackUrl() {
		return smsCallbackUrl;
	}
	public void setSmsCallbackUrl(String smsCallbackUrl) {
		this.smsCallbackUrl = smsCallbackUrl;
	}

	public String getMmsMessage() {
		return mmsMessage;
	}
	public void setMmsMessage(String mmsMessage) {
		this.mmsMessage = mmsMessage;
	}

	public String getToPpc() {
		return toPpc;
	}
	public void setToPpc(String toPpc) {
		this.toPpc = toPpc;
	}
	public String getToApns() {
		return toApns;
	}
	public void setToApns(String toApns) {
		this.toApns = toApns;
	}
	public String getToGcm() {
		return toGcm;
	}
	public void setToGcm(String toGcm) {
		this.toGcm = toGcm;
	}

	public int getSmsId() {
		return smsId;
	}
	public void setSmsId(int smsId) {
		this.smsId = smsId;
	}
}
