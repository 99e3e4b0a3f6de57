package com.telvetia.pushserver;

import static com.telvetia.pushserver.TestServer.query;
import static com.telvetia.pushserver.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device and REST jobs from their start to their result: push keys, login, delivery,
 * acknowledgement, the DB agent's rows and the status search.
 */
public class PushJobsTest {
	static final String SERVICE = "TEST";
	static final String KEY = "jobs-key";

	@BeforeClass
	public static void start() {
		TestServer.context();
		TestServer.license(SERVICE, KEY);
	}

	static Map<String, Object> body(Object... kv) {
		Map<String, Object> body = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			body.put((String) kv[i], kv[i + 1]);
		}
		return body;
	}

	static Map<String, Map<String, Object>> call(TestServer.Device device, String app, String id, Map<String, Object> body) throws Exception {
		device.send(app, id, body("OS_TYPE", "A"), body);
		return device.read(id);
	}

	static String issueKey(TestServer.Device device, String uuid) throws Exception {
		return (String) call(device, "PPSE", "M00000005", body("serviceId", SERVICE, "auth", KEY, "deviceUuid", uuid, "locale", 1))
				.get("body").get("pushKey");
	}

	@Test
	public void issuesOnePushKeyPerDeviceAndStoresIt() throws Exception {
		String uuid = UUID.randomUUID().toString();
		try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT)) {
			String pushKey = issueKey(device, uuid);
			assertTrue(pushKey, pushKey.startsWith(System.getProperty("tas.name") + "-") && pushKey.endsWith("A"));
			assertEquals(pushKey, issueKey(device, uuid));
			assertTrue(waitFor(5000, () -> query("SELECT PRIVATE_PUSH_KEY FROM PUSH_KEY_MAP WHERE UUID = ?", uuid).contains(pushKey)));
			assertEquals("[TEST]", query("SELECT SVC_NAME FROM PUSH_KEY_MAP WHERE UUID = ?", uuid).toString());
		}
	}
}
