package com.telvetia.pushserver.core.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * TIoTware의 Push Server 에서 Key-Value 형태로 캐시하고자 하는 항목들의 리스트입니다.<br>
 * 각 항목이 가지는 캐시명은 고유한 것으로 필요한 시기에 이를 이용해서 캐시의 확인 또는 해당 캐시에 대한 처리를 한다.<br/>
 * 
 * {@link PushCache}<br/>
 * 
 **/ 
public enum CacheType {


	/**
	 * 단말에 들어갈 메시지들의 내용을 담아 두는 캐시 저장항목 - PUSH_ITEM_CACHE
	 */
	PUSH_ITEM_CACHE("PUSH_ITEM_CACHE", "A cache contains push-items"),
	
	/**
	 * 단말로 아직 전송되지 않은 메시지들을 담아 두는 캐시 저장항목 - PUSH_ITEM_BOX_CACHE
	 */
	PUSH_ITEM_BOX_CACHE("PUSH_ITEM_BOX_CACHE", "A cache contains push items which are not sent to mobile devices"),
	
	/**
	 * 단말에 들어갈 메시지들의 내용을 담아 두는 캐시 저장항목 - M_PUSH_ITEM_CACHE
	 */
	M_PUSH_ITEM_CACHE("M_PUSH_ITEM_CACHE", "A cache contains message-push-items"),

	/**
	 * pushKey 항목들을 적재하는 캐시 
	 */
	PUSH_KEY_CACHE("PUSH_KEY_CACHE", "A cache contains push-key-items");

	
	
	/**
	 * 캐시이름으로 참조될 이름
	 **/
	private String cacheName;

	/**
	 * 캐시항목에 대한 설명 내용을 표시합니다.
	 */
	private String description;
	

	
	/**
	 * CacheType 객체를 생성합니다.<br>
	 * 
	 * @param cacheName 캐시이름
	 * @param description 설명
	 */
	CacheType(String cacheName, String description) {
		// Every constant passes its own name as cacheName. The lookup map needs these names to be
		// distinct.
		this.cacheName = cacheName;
		this.description = description;
	}

	
	
	/**
	 * 매핑정보에서 캐시 타입을 찾아옵니다.<br> 
	 * 
	 * @param key 조회 키
	 **/
	public static synchronized CacheType getCacheType(String key) {
		// The mapping is built on the first lookup and reused after that.
		if(cacheNameToStatusMapping == null) {
			initMapping();
		}
		return cacheNameToStatusMapping.get(key);
	}

	

	// cache 이름과 cacheType을 연결하는 매핑정보입니다.
	private static Map<String, CacheType> cacheNameToStatusMapping;
	
	
	/**
	 * 모든 CacheType 리스트를 획득하여 연결될 매핑정보를 생성한다.<br> 
	 * 
	 **/
	private static void  initMapping() {
		cacheNameToStatusMapping = new HashMap<String, CacheType>();
		for (CacheType status : CacheType.values()) {
			// Entries are keyed by cacheName. If two constants shared a name, the later one would
			// overwrite the earlier.
			cacheNameToStatusMapping.put(status.cacheName, status);
		}
	}
	
	
	
	/**
	 * CacheType에 지정된 캐시이름을 반환한다.<br> 
	 * @return 캐시명 
	 */
	public String getCacheName() {
		return cacheName;
	}


	/**
	 * CacheType에 지정된 설명글을 반환한다.<br> 
	 * @return 설명
	 */	
	public String getDescription() {
		return description;
	}
	

	/**
	 * Output looks like Status{cacheName=PUSH_KEY_CACHE, description='A cache contains
	 * push-key-items'}.
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Status");
		sb.append("{cacheName=").append(cacheName);
		sb.append(", description='").append(description).append('\'');
		sb.append('}');
		return sb.toString();
	}

}
