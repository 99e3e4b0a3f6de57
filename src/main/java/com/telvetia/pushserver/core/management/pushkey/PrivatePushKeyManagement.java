package com.telvetia.pushserver.core.management.pushkey;

import com.telvetia.platform.error.ErrorCode;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.key.PushKeyGenerator;
import com.telvetia.pushserver.db.DatabaseMediator;
import com.telvetia.pushserver.db.queue.PushKeyItem;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * Hands out one private push key per device uuid: the cache is tried first, then the database, and
 * a new key is made only when both miss.
 */
@Component
public class PrivatePushKeyManagement {

	@Resource
	private DatabaseMediator databaseMediator;
	@Resource
	private PushServerContext context;
	@Resource
	private PushCache cache;
	
	/**
	 * Pushkey provide.
	 *
	 * @param serviceName the service name
	 * @param osType the os type
	 * @param deviceUuid the device uuid
	 * @param serverInfo the server info
	 * @param locale the locale
	 * @return the string
	 * @throws PlatformException
	 */
	public String provide(String serviceName, String osType, String deviceUuid, String serverInfo, int locale) throws PlatformException {
		
		// A null cache value becomes "" so the single check below covers both null and empty.
		String pushKey = StringUtils.defaultIfEmpty( cache.getPrivatePushKey(deviceUuid), "" );

		if ("".equals(pushKey)) {

			PushKeyItem pushKeyItem = this.databaseMediator.getPushKeyItemByDeviceUuid(deviceUuid);

			if (pushKeyItem == null) {

				pushKey = PushKeyGenerator.generate(serviceName, context.getSystemId(), osType);

				// A newly generated key that already exists in the database is never reused;
				// generation moves to the counted overload, starting at 1.
				if (this.databaseMediator.pushKeyExists(pushKey)) {
					return this.provide(serviceName, osType, deviceUuid, serverInfo, locale, 1);
				} else {
					pushKeyItem = new PushKeyItem(new com.telvetia.pushserver.core.key.PushKeyItem(serviceName, deviceUuid, pushKey, "", "", locale,
							serverInfo));

					// The item is cached under both the push key and the device uuid; the device
					// entry is what the lookup above hits on the next call.
					this.cache.putPushKey(CacheType.PUSH_KEY_CACHE, pushKey, pushKeyItem);
					cache.putPushKeyToOnlyCache(CacheType.PUSH_KEY_CACHE, deviceUuid, pushKeyItem);
					return pushKey;
				}
			} else {
				// On a database hit the stored key is returned and the cache is refilled by device
				// uuid, and by key only when the check below finds it missing.
				pushKey = pushKeyItem.getPrivatePushKey();
				cache.putPushKeyToOnlyCache(CacheType.PUSH_KEY_CACHE, deviceUuid, pushKeyItem);
				// Cache에 pushKey가 Key로 이미 존재하는지 먼저 Check.. 존재하지 않다면 Hashtag Cache Miss 발생가능
				if( ! this.cache.checkPushKeyRegisteredInCache(serviceName, pushKey) ) {
					this.cache.putPushKeyToOnlyCache(CacheType.PUSH_KEY_CACHE, pushKey, pushKeyItem); // Cache에 저장된 PushKey가 없다.. DB에서는 존재..
				}
				return pushKey;
			}
		} else {
			return pushKey;
		}
	}
	
	
	/**
	 * Pushkey provide.
	 *
	 * @param serviceName the service name
	 * @param osType the os type
	 * @param deviceUuid the device uuid
	 * @param serverInfo the server info
	 * @param locale the locale
	 * @param excutedCnt the executed cnt
	 * @return the string
	 * @throws PlatformException
	 */
	private String provide(String serviceName, String osType, String deviceUuid, String serverInfo, int locale, int excutedCnt) throws PlatformException{
		
		//1. Request의 PushKey가 없을 경우, 무조건 새로운 PushKey를 생성하여, 내려준다.
		String pushKey = PushKeyGenerator.generate(serviceName, context.getSystemId(), osType);
		
		//2. 생성된 PushKey가 존재하는지 확인해서, 존재할 경우 다시 생성한다.
		if(this.databaseMediator.pushKeyExists(pushKey)) {
			// Entered with 1, so this throws when the key made at excutedCnt 6 also exists; every
			// earlier collision recurses with the count plus one.
			if(excutedCnt > 5) {
				throw PlatformException.createException(ErrorCode.TION_PUSH_SERVER_ENTERPRISE_ERROR.PUSHKEY, (short) 13016, "A push key provided has not valided in 5 times");
			}
			return this.provide(serviceName, osType, deviceUuid, serverInfo, locale, excutedCnt + 1);
		} else {
			PushKeyItem pushKeyItem = new PushKeyItem(new com.telvetia.pushserver.core.key.PushKeyItem(serviceName, deviceUuid, pushKey,
					"", "", locale, serverInfo));

			this.cache.putPushKey(CacheType.PUSH_KEY_CACHE, pushKey, pushKeyItem);
			this.cache.putPushKeyToOnlyCache(CacheType.PUSH_KEY_CACHE, deviceUuid, pushKeyItem);
			return pushKey;
		}
	}
	
	/**
	 * Registered.
	 *
	 * @param serviceName the service name
	 * @param ppcPushKey the ppc push key
	 * @return true, if successful
	 */
	public boolean registered( String serviceName, String ppcPushKey ) throws PlatformException { 
		// Push Server에서 PPC 가 등록한 Ppc Push Key 에 대한 유효성만 체크 한다.(존재 여부)
		return this.cache.checkPushKeyRegistered(serviceName, ppcPushKey); 
	}
}
