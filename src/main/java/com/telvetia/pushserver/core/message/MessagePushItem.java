package com.telvetia.pushserver.core.message;

import com.telvetia.pushserver.core.dto.PushItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <pre>
 *   N_PUSH_ITEM와 S_PUSH_ITEM 테이블 사용 구조
 *   PushItem이 단일 메시지 단일 디바이스 구조에 최적화 된 구조라면
 *   N_PUSH_ITEM 테이블에는 단일 메시지가 insert 되고
 *   S_PUSH_ITEM에는 N_PUSH_ITEM에 저장된 데이터를 최종 디바이스로 쪼갠뒤에 insert 된다
 *
 *   N_PUSH_ITEM은 실제 수신한 push 메시지 데이터가 저장된다
 *   S_PUSH_ITEM에는 하나의 N_PUSH_ITEM을 N개 디바이스로 쪼갠 메시지가 실제 push 전송 처리되는 구조
 *
 *   DB 구조
 *   | N_PUSH_ITEM(1) |
 *    ------------------------
 *    | S_PUSH_ITEM(n)    |
 *
 * </pre>
 */
public class MessagePushItem implements Item, Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 3572818351844392244L;

	private long pushDataId;

	/**
	 * db insert 후 생성된 id
	 */
	private long pushGroupId;


	/**
	 * Starts as an empty string rather than null, so reading it before it is set returns "".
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

	/*시스템 ID*/
	private int systemId;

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
	 * 메시지 타입
	 * MESSAGE_TYPE_NOTICE(1), MESSAGE_TYPE_PUSH(2), MESSAGE_TYPE_EVENT(3)
	 */
	private int messageType;

	/**
	 * PPC로 push 발송 시 PPC MODE 정보 저장
	 */
	private int ppcMode;

	private Date firstCreationDate;

	private Date lastUpdateDate;

	private List<PushItem> pushItems;

	/**
	 * Set through setInserted, which also clears inserting and copies the value onto every child
	 * PushItem.
	 */
	private AtomicBoolean inserted = new AtomicBoolean(false);

	private AtomicBoolean inserting = new AtomicBoolean(false);

	/**
	 * Not propagated to the PushItem children, unlike inserted and inserting.
	 */
	private AtomicBoolean isLogQueue = new AtomicBoolean(false);

	/**
	 * The list starts empty so that setInserted and setInserting can loop over it before any
	 * PushItem is added.
	 */
	public MessagePushItem() {
		pushItems = new ArrayList<PushItem>();
	}

	public String getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(String messageUuid) {
		this.messageUuid = messageUuid;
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

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public void setPushGroupKey(String pushGroupKey) {
		this.pushGroupKey = pushGroupKey;
	}

	public String getPayload() {
		return payload;
	}

	public int getSystemId() {
		return systemId;
	}

	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	/**
	 * Returns the live list. Items a caller adds here also receive later inserted and inserting
	 * updates.
	 */
	public List<PushItem> getPushItems() {
		return pushItems;
	}

	/**
	 * Keeps the given list reference without copying it. It must not be null, or setInserted and
	 * setInserting throw NullPointerException when they loop over it.
	 */
	public void setPushItems(List<PushItem> pushItems) {
		this.pushItems = pushItems;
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

	public boolean isInserted() {
		return inserted.get();
	}

	/**
	 * Marks the insert as finished by also clearing inserting. The same inserted value is pushed
	 * to every PushItem so the parent and its device items agree.
	 */
	public void setInserted(boolean inserted) {
		this.inserted.set(inserted);
		this.inserting.set(false);

		for( PushItem pItem : this.pushItems) {
			pItem.setInserted(inserted);
		}
	}

	public boolean isInserting() {
		return inserting.get();
	}

	/**
	 * Propagates to every PushItem like setInserted does, but leaves the inserted flag unchanged.
	 */
	public void setInserting(boolean inserting) {
		this.inserting.set(inserting);
		for( PushItem tspushItem : this.pushItems) {
			tspushItem.setInserting(inserting);
		}
	}

	public boolean isLogQueue() {
		return this.isLogQueue.get();
	}

	public void setIsLogQueue(boolean isLogQueue) {
		this.isLogQueue.set(isLogQueue);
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



}
