/*
 * Keeps the server's runtime configuration in one flat, synchronized key-to-value map. At startup
 * it loads public, per-service and notification settings from the database through the PushDao
 * mapper. Keys are built from a lowercased service name plus a suffix. Configuration messages
 * later merge new entries into the same map. A keystore-change entry also reloads that service's
 * APNS keystore row. Every load or merge stamps the context's last-configuration-update time.
 */
package com.telvetia.pushserver.core.config;

import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dao.PushDao;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.camel.Message;
import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RuntimeConfiguration {

	private static final Logger LOGGER = LoggerFactory.getLogger("mq");
	private static final Logger SYSTEM = LoggerFactory.getLogger("system");

	/**
	 * Null until init() runs. Being a synchronized map, each single get or put is atomic, but
	 * iteration must hold its lock, as keys() does.
	 */
	private Map<String, Object> parameterMap;

	@Resource(name = "sqlSession")
	private SqlSession sqlSession;
	@Resource
	private PushServerContext context;

	public void onMessageReceived(Message message) {
		LOGGER.info(">>>>>>>>>> SERVER CONFIG [" + message.getExchange().getFromEndpoint() + "]");
		// Unchecked cast, so the message body must be a Map.
		Map<String, Object> map = (Map<String, Object>) message.getBody();

		Set<String> keys = map.keySet();
		for (String key : keys) {
			// Incoming values overwrite existing keys as received, with no type conversion, unlike
			// the typed values loaded in init(). The change key itself is stored too.
			parameterMap.put(key, map.get(key));
			LOGGER.info("ServerConfig." + key + " : " + map.get(key));

			// The value of this key is taken as a service name. For example "myApp" looks up
			// "MYAPP", and the returned row is written under its own lowercased pushReceiver
			// prefix.
			if (key.equals(Constants.APNS_KEY_STORE_CHANGE)) {
				getStoreDataByServiceName(String.valueOf(map.get(key)), parameterMap);
			}
		}

		context.setLastConfigurationUpdate(System.currentTimeMillis());
	}

	/**
	 * The class argument is not checked. The cast is unchecked, so a wrong type surfaces as
	 * ClassCastException where the caller uses the result, and an absent key returns null.
	 */
	public <T> T getValue(String name, Class<T> required) {
		return (T) getValue(name);
	}

	private Object getValue(String name) {
		return parameterMap.get(name);
	}

	public Set<String> keys() {
		// Locks the map as iteration requires and returns a copy, so callers can iterate without
		// the lock.
		synchronized (parameterMap) {
			return new HashSet<String>(parameterMap.keySet());
		}
	}

	@PostConstruct
	public void init() {
		PushDao pushDao = sqlSession.getMapper(PushDao.class);
		List<CaseInsensitiveMap> publicConfigs = pushDao.getPublicConfigs();
		// Built in a plain map and wrapped only once complete, so the field is assigned a fully
		// loaded map.
		Map<String, Object> tempParameterMap = new HashMap<>();
		for (CaseInsensitiveMap publicConfig : publicConfigs) {
			addPublicConfig(tempParameterMap, publicConfig);
		}

		List<CaseInsensitiveMap> serviceConfigs = pushDao.getServiceConfigs();
		for (CaseInsensitiveMap serviceConfig : serviceConfigs) {
			addServiceConfig(tempParameterMap, serviceConfig);
		}

		CaseInsensitiveMap notificationConfig = pushDao.getNotificationConfig();
		addNotificationConfig(tempParameterMap, notificationConfig);

		parameterMap = Collections.synchronizedMap(tempParameterMap);

		context.setLastConfigurationUpdate(System.currentTimeMillis());
	}

	public void getStoreDataByServiceName(String serviceName, Map<String, Object> map) {
		PushDao pushDao = sqlSession.getMapper(PushDao.class);
		// The service name is uppercased for the lookup. A missing row passes null on and fails
		// with NullPointerException in addServiceConfig.
		CaseInsensitiveMap apnsKeyStore = pushDao.getApnsKeyStore(serviceName.toUpperCase());
		addServiceConfig(map, apnsKeyStore);
	}

	private void addPublicConfig(Map<String, Object> map, CaseInsensitiveMap publicConfig) {
		String pushReceiver = (String) publicConfig.get("serviceName");
		String key = (String) publicConfig.get("confKey");
		String value = (String) publicConfig.get("confValue");
		String valueType = (String) publicConfig.get("confValueType");

		SYSTEM.info("ServerConfig- public - " + pushReceiver + " - " + key + ":" + value);

		// Example: service "Mail", key "retry", type "Integer", value "3" gives "mail.retry"
		// mapped to Integer 3. An unknown type, or a bad number, is logged as a conversion error
		// and the key is skipped. Boolean.parseBoolean never throws: any value other than "true"
		// (ignoring case) becomes false.
		try {
			// various types converting
			if (valueType.equalsIgnoreCase("Integer")) {
				map.put(pushReceiver.toLowerCase() + "." + key, Integer.parseInt(value));
			} else if (valueType.equalsIgnoreCase("Long")) {
				map.put(pushReceiver.toLowerCase() + "." + key, Long.parseLong(value));
			} else if (valueType.equalsIgnoreCase("Short")) {
				map.put(pushReceiver.toLowerCase() + "." + key, Short.parseShort(value));
			} else if (valueType.equalsIgnoreCase("Boolean")) {
				map.put(pushReceiver.toLowerCase() + "." + key, Boolean.parseBoolean(value));
			} else if (valueType.equalsIgnoreCase("String")) {
				map.put(pushReceiver.toLowerCase() + "." + key, value);
			} else {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			SYSTEM.error("Public config value converting exception : Value of " + key + "cannot be converted to "
					+ valueType);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Always writes all four keys, even when columns are null. For example pushReceiver "Svc"
	 * gives "svc.apns.keyStore.data". A missing production value parses to false.
	 */
	private void addServiceConfig(Map<String, Object> map, CaseInsensitiveMap serviceConfig) {
		String pushReceiver = (String) serviceConfig.get("pushReceiver");
		byte[] apnsKeyStoreData = (byte[]) serviceConfig.get("apnsKeyStoreData");
		String apnsKeyStorePassword = (String) serviceConfig.get("apnsKeyStorePassword");
		Boolean apnsKeyStoreProduction = Boolean.parseBoolean((String) serviceConfig.get("apnsKeyStoreProduction"));
		String gcmApiKey = (String) serviceConfig.get("gcmApiKey");

		SYSTEM.info("ServerConfig- service - " + pushReceiver);

		map.put(pushReceiver.toLowerCase() + Constants.APNS_KEY_STORE_DATA, apnsKeyStoreData);
		map.put(pushReceiver.toLowerCase() + Constants.APNS_KEY_STORE_PASSWORD, apnsKeyStorePassword);
		map.put(pushReceiver.toLowerCase() + Constants.APNS_KEY_STORE_PRODUCTION, apnsKeyStoreProduction);
		map.put(pushReceiver.toLowerCase() + Constants.GCM_API_KEY, gcmApiKey);
	}

	private void addNotificationConfig(Map<String, Object> map, CaseInsensitiveMap notificationConfig) {
		int notiActInterval = convertToInteger(notificationConfig.get("NOTI_ACT_INTERVAL"));
		int notiConfigTime = convertToInteger(notificationConfig.get("NOTI_CONFIG_TIME"));
		String notiActYn = (String) notificationConfig.get("NOTI_ACT_YN");

		// Stored without a service prefix, unlike the other settings.
		map.put("noti_act_interval", notiActInterval);
		map.put("noti_config_time", notiConfigTime);
		map.put("noti_act_yn", notiActYn);
	}

	// Converts a numeric database value to int
	private int convertToInteger(Object o) {

		if (o instanceof Long) {
			return ((Long) o).intValue();
		} else if (o instanceof BigDecimal) {
			return ((BigDecimal) o).intValue();
		} else if (o instanceof Double) {
			return ((Double) o).intValue();
		} else if (o instanceof Float) {
			return ((Float) o).intValue();
		}

		// Any other type must be an Integer or the cast throws. A null value throws
		// NullPointerException on unboxing.
		return (Integer) o;
	}

	/**
	 * Suffixes with a leading dot are appended to a lowercased service name. The change key has no
	 * leading dot and is matched as a whole key.
	 */
	public static final class Constants {
		public static final String APNS_KEY_STORE_DATA = ".apns.keyStore.data";
		public static final String APNS_KEY_STORE_CHANGE = "apns.keyStore.data.change";
		public static final String APNS_KEY_STORE_PASSWORD = ".apns.keyStore.password";
		public static final String APNS_KEY_STORE_PRODUCTION = ".apns.keyStore.production";

		public static final String GCM_API_KEY = ".gcm.apiKey";
	}
}
