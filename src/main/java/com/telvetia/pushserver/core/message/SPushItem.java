package com.telvetia.pushserver.core.message;

import java.io.Serializable;
import java.util.Date;

/**
 * One per-device entry of a message. messageUuid links it to the parent N_PUSH_ITEM message, and
 * deviceMessageUuid identifies this device's copy.
 */
public class SPushItem implements Serializable, Item {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 5477820105623580267L;

	private long id;

	/**
	 * N_PUSH_ITEM 테이블의 messageUuid
	 */
	private String messageUuid;

	private int systemId;

	/**
	 * {MESSAGE_TYPE}_{MESSAGE_ID}
	 */
	private String deviceMessageUuid;

	/**
	 * Defaults to 0 until set.
	 */
	private int messageType = 0;

	/**
	 * a-p-n service 실제 수신자 아이디
	 */
	private String pushReceiver;

	/**
	 * a-p-n 을 사용하는 시스탬별로 unique한 ID
	 */
	private String pushGroupKey;

	/**
	 * a-p-n서버에서 los 설치/업데이트 시 신규 생성하는 uuid
	 * 동일한 push server를 사용하는 시스템 기준으로 unique
	 * los 재설치, 업데이트 시 변경될 수 있음 : PPC API에 변경 플래그 필요
	 */
	private String ppcPushKey;

	/**
	 * los 및 일반 애플리케이션에서 gcm서버에 등록시 생성되는 gcm 레지스트 key
	 * 동일한 gcm 프로젝트 기준 unique
	 * gcm 설정변경 (프로젝트를 변경처리 할 경우 등) 시 변경될 수 있음
	 */
	private String gcmPushKey;

	/**
	 * 일반 애플리케이션 사용자가 ios 단말에 애플리케이션 설치 시 애플 서버에서 생성된 uuid
	 * 애플 서버에서 사용권한을 얻은 기관/회사 기준으로 unique
	 * ios 단말의 os 업데이트, 애플리케이션 재설치, 해당 애플의 notification bundle 설치시 변경됨
	 */
	private String apnsPushKey;

	/**
	 * ppc 대상 여부
	 * ppc API에서 ppcPushKey를 사용하여 추가로 대상 여부 확인 처리
	 */
	private String toPpc = "N";

	/**
	 * gcm 대상 여부
	 * gcmPushKey 값이 없거나 공백일 경우 비대상 처리
	 */
	private String toGcm = "N";

	/**
	 * ios 대상 여부
	 * apnsPushKey 값이 없거나 공백일 경우 미대상 처리
	 */
	private String toApns = "N";

	/**
	 * 실제 push 메시지 데이터- json 데이터
	 */
	private String payload;

	/**
	 * ios에 push 전송시 전송 허용 체크처리
	 * * : 전송가능 payloadkey 관계없이 전송 처리
	 * clientData|noticeData : clientData,noticeData payloadkey일 경우만 전송 처리
	 */
	private String allowedApnsPayloadKey = "*";

	/**
	 * android 에 push 전송시 전송 허용 체크처리
	 * * : 전송가능 payload key 관계없이 전송 처리
	 * clientData|noticeData : clientData,noticeData payloadkey일 경우만 전송 처리
	 */
	private String allowedGcmPayloadKey = "*";

	/**
	 * A-p-n 서버의 ppc broadcast 모드 사용 시 push 전달여부 처리
	 * 0 : ready
	 * 1 : waiting response
	 * 200 : success
	 * 404 : device not found
	 */
	private volatile int ppcPushStatus = 9999;

	/**
	 * gcm push 메시지 전달 여부 처리
	 * 0 : ready
	 * 1 : waiting response
	 * 200 : success
	 * 404 : device not found
	 */
	private volatile int gcmPushStatus = 9999;

	/**
	 * apns push 메시지 전달 여부 처리
	 * 0 : ready
	 * 1 : waiting response
	 * 200 : success
	 * 404 : device not found
	 */
	private volatile int apnsPushStatus = 9999;

	/**
	 * Starts at 0. This class only stores the value, so callers set it directly.
	 */
	private int gcmPushFailCount;

	private int apnsPushFailCount;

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

	/**
	 * A boolean, unlike summaryYn and the to* flags, which are "Y"/"N" style strings. Defaults to
	 * true.
	 */
	private boolean ppcSendYn = true;

	private int summaryCnt = 0;
	/**
	 * Defaults to "N", with summaryCnt at 0.
	 */
	private String summaryYn = "N";
	/**
	 * Defaults to 100 rows per batch page. The setter stores any value without a range check,
	 * including 0 or negative numbers.
	 */
	private int pageSize = 100;  //batch의 페이지 처리용

	/** 재전송 횟수 : 첫 전송 포함 */
	private int reSendCnt = 0;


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

	/**
	 * The channel flags are Strings defaulting to "N", so a channel is not targeted until it is
	 * explicitly set.
	 */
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

	/**
	 * "*" means any payload key. Otherwise the value is a "|"-separated list of the allowed keys,
	 * for example "clientData|noticeData".
	 */
	public void setAllowedApnsPayloadKey(String allowedApnsPayloadKey) {
		this.allowedApnsPayloadKey = allowedApnsPayloadKey;
	}

	public String getAllowedGcmPayloadKey() {
		return allowedGcmPayloadKey;
	}

	public void setAllowedGcmPayloadKey(String allowedGcmPayloadKey) {
		this.allowedGcmPayloadKey = allowedGcmPayloadKey;
	}

	/**
	 * The status fields are volatile, so a status written by one thread is visible to readers on
	 * other threads. Until set, reads return the initial 9999, which is not among the listed
	 * codes.
	 */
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

	/**
	 * Counts the first send as well as the resends. A message sent once and retried twice reads 3
	 * if it was increased on each attempt.
	 */
	public int getReSendCnt() {
		return reSendCnt;
	}

	/**
	 * Synchronized so that concurrent increments are not lost.
	 */
	synchronized public void increaseReSendCnt() {
		this.reSendCnt++;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
}
