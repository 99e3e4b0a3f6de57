/*
 * Keeps the push key cache in step with push key entries sent by other servers, and answers locale
 * and server lookups from that cache. onMessageReceived reads a map body with PUSH_KEY,
 * PUSH_LOCALE, SERVER_INFO and SERVICE_NAME, skips entries with no service name or from this
 * server, and inserts or updates the cached item. init() resolves the configured default locale
 * and loads the push keys. It carries no @PostConstruct, so something must call it before
 * getPushLocale is used, because defaultLocale stays null until then.
 */
package com.telvetia.pushserver.service.activemq;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.constant.PushLocale;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.db.queue.PushKeyItem;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.camel.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ActivemqPushKeyMapService {

    private static final Logger LOGGER = LoggerFactory.getLogger("mq");

    @Value("${push.wakeup.default.locale}")
    private String strDefaultLocale;

    @Resource
    private PushCache cache;
    
    private PushLocale defaultLocale;
    
	@Resource
	private PushServerContext context;


    public void onMessageReceived(Message message) {
        try {
            Map<String, Object> entry = (Map<String, Object>) message.getBody();

            String pushKey = (String) entry.get("PUSH_KEY");
            // A missing or non-numeric-type locale becomes 0. A non-numeric string throws
            // NumberFormatException, which the catch at the end only logs.
            Integer locale = castToInteger(entry.get("PUSH_LOCALE"));
            String serverInfo = (String) entry.get("SERVER_INFO");
            String serviceName = (String) entry.get("SERVICE_NAME");

            // A null or empty service name ends processing with nothing cached.
            if (StringUtils.defaultIfEmpty(serviceName, "").equals("")) {
				return;
			}
            
    		// Entries whose server info equals this server's own server info are skipped.
    		if (serverInfo.equals(this.context.getServerInfo())) {			
    			return;
    		} else {
    			LOGGER.trace(">>>>>>>>>> PUSH KEY ITEM SYNC REQ [" + message.getExchange().getFromEndpoint() + "]");
    			// The two empty strings fill the third and fourth constructor arguments.
    			PushKeyItem item = new PushKeyItem(new com.telvetia.pushserver.core.key.PushKeyItem(serviceName, pushKey, "", "", locale, serverInfo));
    			
    			// insert a new push key, or update the one already registered in the cache
    			if (!cache.checkPushKeyRegisteredInCache(serviceName, pushKey)){
    				cache.putPushKeyToOnlyCache(CacheType.PUSH_KEY_CACHE, pushKey, item);
    			} else {
    				cache.updatePushkeyItemByPushKeyFromActivemq(CacheType.PUSH_KEY_CACHE, pushKey, item);
    			}
    		}

        } catch (Exception e) {
            // Errors are logged and never rethrown, so a bad entry is skipped and the route keeps
            // consuming.
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * "42" gives 42, Integer 7 gives 7, and null or any other type, such as a Long, gives 0.
     */
    private int castToInteger(Object o) {
        int t = 0;
        if (o instanceof String) {
            t = Integer.parseInt((String) o);
        } else if (o instanceof Integer) {
            t = (Integer) o;
        }

        return t;
    }

    public void init() {
        defaultLocale = PushLocale.getPushLocale(strDefaultLocale);
        
        // load the push keys into the cache
        cache.initPushKeys();
    }

    public String getPushLocale(String pushKey) throws PlatformException {
        
    	PushKeyItem item = cache.getPushKeyItem(pushKey);
        
        if (item == null) {
        	// A key absent from the cache yields the default locale's string.
        	return defaultLocale.getLocale();
        }

        // A code no locale carries, e.g. 0, gives the default locale as an unknown key does.
        PushLocale locale = PushLocale.getPushLocale(item.getLocale());
        return (locale == null ? defaultLocale : locale).getLocale();
    }


    
    /**
     * Returns the server info stored with the cached item, or null when the push key is not in the
     * cache.
     */
    public String getConnectedServerInfo(String pushKey) throws PlatformException {
    	PushKeyItem item = cache.getPushKeyItem(pushKey);
        if (item != null) {
            return item.getServerInfo();
        }

    	return null;

    }
}
