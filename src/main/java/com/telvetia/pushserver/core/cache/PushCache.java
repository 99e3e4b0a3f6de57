package com.telvetia.pushserver.core.cache;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.dto.PushItemSearch;
import com.telvetia.pushserver.core.dto.SummaryCnt;
import com.telvetia.pushserver.core.management.session.SessionManagement;
import com.telvetia.pushserver.core.message.MessagePushItem;
import com.telvetia.pushserver.core.pushkey.PushKeyType;
import com.telvetia.pushserver.db.Mode;
import com.telvetia.pushserver.db.queue.PushKeyItem;

import java.util.List;

/**
 * PUSH용 데이터 통신을 위한 Cache 연동 인터페이스<br/> 
 * 
 */
public interface PushCache {




	/**
	 * PUSH 센터의 데이터 처리를 위한 CACHE 사용을 중단합니다.<br/>
	 */
	public void destory();

	
	
	/**
	 * 특정 캐시 저장 구조에 메시지를 입력한다.<br/> 
	 */	
	public void putMessage(CacheType cacheType, String key, Object value) throws PlatformException;
	
	
	/**
	 * 캐시에만 메시지를 입력한다.<br/> 
	 */
	public void putMessageToOnlyCache(CacheType cacheType, String key, Object value) throws PlatformException;
	
	
	/**
	 * 캐시에 저장되어 있는 메시지 목록으로 부터 특정 메시지 한건을 조회한다.<br/> 
	 */
	public PushItem getMessage(CacheType cacheType, String key) throws PlatformException;
	
	
	/**
	 * 캐시를 이용하여 현재 메시지가 존재하는지 여부를 제공한다.<br/> 
	 */
	public boolean existPushItem(String messageId) throws PlatformException;

	/**
	 * 캐시에 저장되어 있는 메시지를 강제로 DB로 이동시킨다.<br/>
	 */
	public void forceMessageToDB(List<PushItem> itemList) throws PlatformException;


	
	/**
	 * 특정 캐시 저장구조로 입력한다.<br/>
	 */
	public void putMessage(CacheType cacheType, String key, Object value, Mode mode) throws PlatformException;

	
	/**
	 * 특정 항목을 삭제하고 새로이 등록한다.<br/>
	 */
	public void updateMessage(CacheType cacheType, String key, PushItem pushItem) throws PlatformException;
	
	
	/**
	 * 특정 항목을 삭제하고 새로이 등록한다.<br/>
	 */
	public void updateMessageToOnlyCache(CacheType cacheType, String key, PushItem pushItem) throws PlatformException;
	
	
	/**
	 * 특정 항목을 삭제하고 새로이 등록한다.<br/>
	 */
	public void updateMessage(CacheType cacheType, String key, PushItem pushItem, Mode mode) throws PlatformException;

	/**
	 * 특정 message의 상태를 업데이트한다.<br/>
	 */
	public void updateMessagePpcStatus(CacheType cacheType, String key, int status) throws PlatformException;


	/**
	 * 수신기기에서 읽지 않은 message의 map의 statusCode와 status를 수정하는 메소드로 별도로 구현.
	 */
	public void updateMessageGcmStatus(CacheType cacheType, String key, int gcmStatus, int status) throws PlatformException;


	/**
	 * 수신기기에서 읽지 않은 message의 map의 statusCode와 status를 수정하는 메소드로 별도로 구현.
	 */
	public void updateMessageApnsStatus(CacheType cacheType, String key, int apnsStatus, int status) throws PlatformException;

	
	/**
	 * PMG에 전송을 요청한 후에 전송 시작한 message에 대한 status 코드의 업데이트
	 */
	public void updateMessagesPpcStatus(CacheType cacheType, List<PushItem> itemList, int status) throws PlatformException;

	
	/**
	 * PMG에 전송을 요청한 후에 전송 시작한 message에 대한 status 코드의 업데이트
	 */
	public void updateMessagesPpcStatus(CacheType cacheType, String key, List<PushItem> itemList, int status) throws PlatformException;
	
	
	/**
	 * pmg에서 전송에 성공한 경우에 DB에 해당되는 아이템의 상태 업데이트
	 */
	public void updateMessagePpcStatusInPersistent(List<PushItem> bulkList, int status) throws PlatformException ;


	/**
	 * DB Agent에 변경 정보를 전달하는 메소드
	 */
	public void notifyToDBAgent(List<PushItem> bulkList) throws PlatformException;

	/**
	 * DB Agent에 변경 정보를 전달하는 메소드
	 */
	public void notifyToDBAgent(CacheType cacheType,String key,PushItem item) throws PlatformException ;
	/**
	 * PUSH Manager의 정보를 브로드케스팅하기 전의 메시지 특성에 맞는 전송 결과의 정보 수정 동작 수행.<br/>
	 */
	public void updateMessagePpcStatus(String targetGroup, String targetClientId, int status) throws PlatformException;
	
	
	/**
	 * CLIENT의 정보를 PUSH Operator가 로그인하는 과정에 입력해 놓는다.<br/>
	 */
	public void putPushKey(CacheType cacheType, String key, PushKeyItem pushKeyItem) throws PlatformException;

	
	/**
	 * Client Key Store만을 이용하는 경우의 입력 정보.<br/>
	 */
	public void putPushKeyToOnlyCache(CacheType cacheType, String key, PushKeyItem pushKeyItem) throws PlatformException;
	
	
	/**
	 * CLIENT의 정보를 PUSH Operator가 로그인하는 과정에 입력해 놓는다.<br/>
	 */
	public void putPushKey(CacheType cacheType, String key, PushKeyItem pushKeyItem, PushKeyType pkeyType, Mode mode) throws PlatformException;


	/**
	 * CLIENT의 기존 정보를 갱신하는 정보.<br/>
	 */
	public void updatePushKey(CacheType cacheType, String key, PushKeyItem pushKeyItem, PushKeyType pkeyType, Mode mode) throws PlatformException;
	

	/**
	 * CLIENT의 기존 정보를 갱신하는 정보.<br/>
	 */
	public void updatePushKey(CacheType cacheType, String key, PushKeyItem pushKeyItem, PushKeyType pkeyType) throws PlatformException;
	

	/**
	 * CLIENT의 미디어 서버정보를 읽어온다.<br/>
	 */
	public String getServerInfoByPushKey(CacheType cacheType, String key) throws PlatformException;

	
	/**
	 * 이미 PUSH KEY 정보가 등록되었는지를 알려준다.
	 */
	public boolean checkPushKeyRegistered(String pushKey, String publicPushKey) throws PlatformException;
	
	
	/**
	 * 이미 PUSH KEY 정보가 등록되었는지를 알려준다.(메모리 정보로 그 정보가 있음)
	 */
	public boolean checkPushKeyRegisteredInCache(String pushKey, String publicPushKey) throws PlatformException;
	
	
	/**
	 * pushkey로부터 현재까지 데이터베이스에 적재되어 있는 메시지를 요청한다.
	 */
	public List<PushItem> getPushItemsFromDbByPushKey(String pushKey, PushItemSearch pushItemSearch) throws Exception;
	
	
	/**
	 * 외부의 기기에서 해당 메시지가 전송되었음을 알리는 명령을 수신하였을 때 메시지 전송처리 부분<br/>
	 */
	public void putSentMessagesToPushKeyBox(String pushKey, List<PushItem> messageIdList) throws Exception;

	
	/**
	 * 외부의 기기에서 해당 메시지가 전송되었음을 알리는 명령을 수신하였을 때 메시지 전송처리 부분<br/>
	 */
	public void removeSentMessagesByPushKey(String pushKey) throws PlatformException;

	
	/**
	 * 외부의 기기에서 해당 메시지가 전송되었음을 알리는 명령을 수신하였을 때 메시지 전송처리 부분<br/>
	 */
	public boolean existInSentMessages(String pushKey, String messgaeId) throws PlatformException;
	
	
	/**
	 * 외부의 기기에서 해당 메시지가 전송되었음을 알리는 명령을 수신하였을 때 메시지 전송처리 부분<br/>
	 */
	public List<PushItem> getPushItemsFromPushItemBoxCacheByPushKey(String pushKey) throws Exception;
	
	/**
	 * 외부의 기기에서 해당 메시지가 전송되었음을 알리는 명령을 수신하였을 때 메시지 전송처리 부분<br/>
	 */
	public List<PushItem> getPushItemsForNotYetMovedToOtherServerByPushKey(String pushKey, int limit) throws Exception;
	
	/**
	 * 외부의 기기에서 해당 메시지가 전송되었음을 알리는 명령을 수신하였을 때 메시지 전송처리 부분<br/>
	 */
	public List<PushItem> getPushItemsFromPushItemBoxCacheByPushKeyInOnlyCache(String pushKey) throws Exception;
	
	
	/**
	 * 외부의 기기에서 해당 메시지가 전송되었음을 알리는 명령을 수신하였을 때 메시지 전송처리 부분<br/>
	 */
	public List<PushItem> getHoldingMessagesFromPushBoxByPushKey(String pushKey) throws Exception;

	
	/**
	 * 외부의 기기에서 해당 메시지가 전송을 요청한 이후에 처리과정을 알려 주는 부분<br/>
	 */
	public List<SummaryCnt> getSummaryCntByPushKey(List<PushItem> requestItemList) throws Exception;
	
	
	/**
	 * pushKey에 해당하는 PushkeyItem을 갱신한다.<br/>
	 */
	public void updatePushkeyItemByPushKey(CacheType cacheType, String pushKey,
			SessionManagement sessionType, PushKeyItem item, Mode mode) throws PlatformException;
	
	/**
	 *  해당 PUSH KEY 생명주기를 현재 시점으로 변경함.
	 */
	public void renewLifeCycleOfPushkeyFromOnlyCache(String pushKey, String mediaServerInfo) throws PlatformException;

	
	/**
	 * pushkey 정보 캐시로부터 항목 값을 읽어옴
	 */
	public PushKeyItem getPushKeyItem(String pushKey) throws PlatformException;

	
	/**
	 * pushkey 정보 캐시로부터 항목 값을 읽어옴
	 */
	public String getGcmPushKey(String pushKey) throws PlatformException ;
	
	
	/**
	 * PushkeyItem을 받아서 갱신한다.
	 */
	public void updatePushkeyItemByPushKeyFromActivemq(CacheType cacheType, String pushKey, PushKeyItem item) throws PlatformException;
	
	
	/**
	 * 특정 메시지키 항목을 이용하여 캐시 구조로부터 메시지 1건을 조회 한다.<br/>
	 */
	public <T> T get(CacheType cacheType, String key) throws PlatformException;
	

	/**
	 * pushKey에 대응하는 private pushKey를 조회한다.<br/>
	 */
	public String getPrivatePushKey(String pushKey) throws PlatformException;
	
	
	/**
	 * 특정 메시지키 항목을 이용하여 캐시 구조로부터 메시지 1건을 삭제 한다.<br/>
	 */
	public <T> T remove(CacheType cacheType, String key) throws PlatformException;
	
	
	/**
	 * push-item을 삭제한다.<br/>
	 */
	public void removePushItem(PushItem pushItem) throws PlatformException;

	
	/**
	 * push-item을 삭제한다.<br/>
	 */
	public void removePushItemWithCondition(PushItem pushItem) throws PlatformException;

	
	/**
	 * push-item 을 삭제한다.<br/>
	 */
	public void removePushItemFromPushItemBox(PushItem pushItem) throws PlatformException;

	
	/**
	 * push-item 을 삭제한다.<br/>
	 */
	public void removePushItemFromOnlyPushBox(PushItem pushItem) throws PlatformException;
	
	
	/**
	 * push-item 을 삭제한다.<br/>
	 */
	public void removePushItemFromOnlyPushBoxWithCondition(PushItem pushItem) throws PlatformException;

	
	/**
	 * message-push-items 항목을 삭제한다.<br/>
	 */
	public void removeMessagePushItem(MessagePushItem messagePushItem) throws PlatformException;

	
	/**
	 * 이미 등록된 pushKey 정보인지 아닌지를 판별한다.<br/>
	 */
	public boolean validatePushKeyInfo(CacheType cacheType, String identifier) throws PlatformException;

	
	/**
	 * 특정 메시지아이디 항목을 이용하여 캐시 구조로부터 메시지 1건을 조회 한다.<br/>
	 */
	public MessagePushItem getMessagePushItem(String msgKey) throws PlatformException;

	
	/**
	 * 외부의 기기에서 해당 메시지가 전송되었음을 알리는 명령을 수신하였을 때 메시지 전송처리 부분<br/>
	 * @param pushKey
	 * @param messageId
	 * @throws Exception
	 */
	public void removePushItemFromPushItemBox(String pushKey, String messageId) throws Exception;

	

	
	/**
	 * 관리화면에서 Cache 초기화시 처리<br/>
	 */
	public void initPushKeys();


	/**
	 *
	 * @return key store table에 등록된 pushkey의 개수
	 */

	public long getCountOfPushKeyRegistered();

	/**
	 *
	 * @return push item store table에 등록된 push item의 개수
	 */

	public long getCountOfPushItemRegistered();

	/**
	 *
	 * @return 등록된 메시지 목록 중 단말로 전송중인 메시지의 개수
	 */

	public long getCountOfMessagPushItemRegistered();

	/**
	 * 
	 * @return 메시지 박스에 등록된 메시지의 개수
	 */
	public long getCountOfPushMessageBoxRegistered();
	
	/**
	 * 메시지 목록 중에서 연관된 단말정보가 없이 등록되어 있는 메시지 항목들을 점검하여 정리한다.
	 */
	public void cleanup();


	/**
	 * 베포 및 운영할 때 현재의 PUSH CACHE 상태를 알려 준다.
	 */
	public String getMonitorInfo(String type, String identifier);
	
	
}
