/*
 * Drives a running push server end to end through device socket messages, HTTP form posts, a JMS
 * topic and direct bean calls, then checks the replies, cache entries and database rows that
 * result. The class setup starts the shared context, licenses service TEST with KEY, and opens a
 * connection that never logs in; its opening time later sets how long the dummy-session test must
 * sleep. Helpers build PPSE and PFAP request bodies, issue push keys and log devices in. Most
 * tests issue a key, log in or leave the device absent, post a push, then poll the database with
 * waitFor, because the DB agent writes its rows asynchronously. All tests share one server, so
 * each uses fresh random UUIDs to keep its rows and sessions apart from the others.
 */
package com.telvetia.pushserver;

import static com.telvetia.pushserver.TestServer.query;
import static com.telvetia.pushserver.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import com.telvetia.mwas.tas.queue.KeepAliveQueue;
import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.auth.RealTimeAuthRenewal;
import com.telvetia.pushserver.core.auth.encode.AuthValues;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.management.session.DummySessionCleaner;
import com.telvetia.pushserver.core.management.session.SessionManagement;
import com.telvetia.pushserver.core.message.MessagePushItem;
import com.telvetia.pushserver.core.notification.AwakeUpNotification;
import com.telvetia.pushserver.core.pushkey.PushKeyType;
import com.telvetia.pushserver.db.DatabaseMediator;
import com.telvetia.pushserver.db.Mode;
import com.telvetia.pushserver.db.queue.PushKeyItem;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device and REST jobs from their start to their result: push keys, login, delivery,
 * acknowledgement, the DB agent's rows and the status search.
 */
public class PushJobsTest {
	/**
	 * Service name sent in every device and REST request; the key-issue test expects it stored as
	 * SVC_NAME in PUSH_KEY_MAP.
	 */
	static final String SERVICE = "TEST";
	/**
	 * Serves as the licence key, the device login auth and the REST authKey alike, so one value
	 * passes every check.
	 */
	static final String KEY = "jobs-key";

	/** A connection that never logs in, opened first so that the others' time counts toward its 60 s. */
	static TestServer.Device dummy;
	/**
	 * Wall-clock milliseconds at which the dummy connection opened; the dummy-session test sleeps
	 * until 61000 ms past this moment.
	 */
	static long dummySince;

	/**
	 * Order matters here: the context must exist before licensing, and the dummy connection is
	 * opened last but as early as possible, so its idle time keeps growing while the other tests
	 * run.
	 */
	@BeforeClass
	public static void start() throws Exception {
		TestServer.context();
		TestServer.license(SERVICE, KEY);
		dummy = new TestServer.Device(TestServer.TAS_PORT);
		dummySince = System.currentTimeMillis();
	}

	/**
	 * Builds a map from alternating key and value arguments, e.g. body("a", 1, "b", 2) gives {a=1,
	 * b=2}. Each key must be a String or the cast throws; an odd number of arguments throws
	 * ArrayIndexOutOfBoundsException on the last key; a repeated key keeps its later value.
	 */
	static Map<String, Object> body(Object... kv) {
		Map<String, Object> body = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			body.put((String) kv[i], kv[i + 1]);
		}
		return body;
	}

	/**
	 * Sends the request with header OS_TYPE "A" and reads the answer filed under the same message
	 * id, so the returned map holds the reply's "header" and "body" parts.
	 */
	static Map<String, Map<String, Object>> call(TestServer.Device device, String app, String id, Map<String, Object> body) throws Exception {
		device.send(app, id, body("OS_TYPE", "A"), body);
		return device.read(id);
	}

	/**
	 * Issues a push key through request M00000005 and returns the body's pushKey; the first test
	 * shows that the same device UUID gets the same key back.
	 */
	static String issueKey(TestServer.Device device, String uuid) throws Exception {
		return (String) call(device, "PPSE", "M00000005", body("serviceId", SERVICE, "auth", KEY, "deviceUuid", uuid, "locale", 1))
				.get("body").get("pushKey");
	}

	/** A key of a device that is not connected. */
	static String absentKey() throws Exception {
		// The device is closed on leaving the try, so the key exists on the server while no
		// session holds it.
		try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT)) {
			return issueKey(device, UUID.randomUUID().toString());
		}
	}

	@Test
	public void issuesOnePushKeyPerDeviceAndStoresIt() throws Exception {
		String uuid = UUID.randomUUID().toString();
		try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT)) {
			String pushKey = issueKey(device, uuid);
			// The key is expected to start with the tas.name system property plus "-" and to end
			// with "A"; the key itself is the failure message.
			assertTrue(pushKey, pushKey.startsWith(System.getProperty("tas.name") + "-") && pushKey.endsWith("A"));
			// A second request for the same UUID must return the identical key rather than a new
			// one.
			assertEquals(pushKey, issueKey(device, uuid));
			// The row is written asynchronously, so the query is polled for up to 5000 ms instead
			// of being checked once.
			assertTrue(waitFor(5000, () -> query("SELECT PRIVATE_PUSH_KEY FROM PUSH_KEY_MAP WHERE UUID = ?", uuid).contains(pushKey)));
			assertEquals("[TEST]", query("SELECT SVC_NAME FROM PUSH_KEY_MAP WHERE UUID = ?", uuid).toString());
		}
	}

	/**
	 * Takes the auth value as a parameter so that callers can send a wrong one and check the
	 * refusal status.
	 */
	static Map<String, Map<String, Object>> login(TestServer.Device device, String auth, String pushKey) throws Exception {
		return call(device, "PPSE", "M00000001", body("serviceId", SERVICE, "auth", auth, "pushKey", pushKey, "locale", 1));
	}

	/**
	 * The status sits in the reply header, not its body.
	 */
	static Object status(Map<String, Map<String, Object>> reply) {
		return reply.get("header").get("status");
	}

	/** A key whose row fails (a service name over 64 characters) costs the DB agent no other key of its batch. */
	@Test
	public void pushKeyAgentGoesOnAfterAFailedKey() throws Exception {
		// Of the three items, the first has a 65-character service name so its row fails. The
		// second stores a PPC key and the third then sets that key's GCM token. The GCM token
		// appears only if the agent carries on past the failure and applies the later two items in
		// order.
		String pushKey = "GOOD-" + UUID.randomUUID();
		TestServer.context().getBean(PushServerContext.class).getDbAgentPushKeyQueue().getQueueItemRequestQueue().addAll(List.of(
				new PushKeyItem("S".repeat(65), "BAD-" + UUID.randomUUID(), "", "", PushKeyType.PPC, false),
				new PushKeyItem(SERVICE, pushKey, "", "", PushKeyType.PPC, false),
				new PushKeyItem(SERVICE, pushKey, "", "gcm-token", PushKeyType.GCM, true)));
		assertTrue(waitFor(5000, () -> query("SELECT GCM_PUSH_KEY FROM PUSH_KEY_MAP WHERE PRIVATE_PUSH_KEY = ?", pushKey).equals(List.of("gcm-token"))));
	}

	@Test
	public void loginRegistersTheSessionAndBroadcastsTheKey() throws Exception {
		// The connection is created before the try, so the finally block closes it even if opening
		// the device throws.
		Connection jms = TestServer.context().getBean("topicJmsConnectionFactory", ActiveMQConnectionFactory.class).createConnection();
		try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT)) {
			jms.start();
			Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The consumer subscribes before the login because a non-durable topic subscriber
			// receives only messages published after it subscribed.
			MessageConsumer topic = session.createConsumer(session.createTopic(System.getProperty("domain") + ".pushKey"));
			String pushKey = issueKey(device, UUID.randomUUID().toString());
			Map<String, Map<String, Object>> reply = login(device, KEY, pushKey);
			assertEquals(0, status(reply));
			assertEquals(60, reply.get("body").get("keepAliveInterval"));
			assertTrue(TestServer.context().getBean(SessionManagement.class).exist(pushKey));
			// receive returns null after 5000 ms without a message, which the next assertion turns
			// into a failure.
			MapMessage broadcast = (MapMessage) topic.receive(5000);
			assertNotNull(broadcast);
			assertEquals(pushKey, broadcast.getString("PUSH_KEY"));
			assertEquals(SERVICE, broadcast.getString("SERVICE_NAME"));
		} finally {
			jms.close();
		}
	}

	@Test
	public void loginRefusesBusyBadAuthUnknownKeyAndNotStarted() throws Exception {
		PushServerContext context = TestServer.context().getBean(PushServerContext.class);
		try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT)) {
			String pushKey = issueKey(device, UUID.randomUUID().toString());
			// A wrong auth is expected to give 1000; a key with an extra "X" appended, unknown to
			// the server, gives 1001.
			assertEquals(1000, status(login(device, "wrong", pushKey)));
			assertEquals(1001, status(login(device, KEY, pushKey + "X")));
			// Takes every login token while getAuthToken keeps returning true and counts them, so
			// exactly that many can be handed back afterwards.
			int taken = 0;
			while (context.getAuthToken()) {
				taken++;
			}
			try {
				// With no tokens left, the login is expected to answer 2999.
				assertEquals(2999, status(login(device, KEY, pushKey)));
			} finally {
				// Returns every token taken, even if the assertion failed; without this every
				// later login in the shared server would be refused as busy.
				while (taken-- > 0) {
					context.retAuthToken();
				}
			}
			// Marks the server as not started, which should make a login answer 1002; the finally
			// block restores the flag so that later tests can log in.
			context.setServerStarted(false);
			try {
				assertEquals(1002, status(login(device, KEY, pushKey)));
			} finally {
				context.setServerStarted(true);
			}
			// None of the refused logins may have left a session behind for the key.
			assertFalse(TestServer.context().getBean(SessionManagement.class).exist(pushKey));
		}
	}

	/** Login tokens taken and given back by many threads at once all come back. */
	@Test
	public void loginTokensTakenAtOnceAllComeBack() throws Exception {
		PushServerContext context = TestServer.context().getBean(PushServerContext.class);
		// Eight threads each run 100000 take-and-return cycles, so that many calls overlap on the
		// shared token count.
		List<Thread> logins = new java.util.ArrayList<>();
		for (int i = 0; i < 8; i++) {
			logins.add(new Thread(() -> {
				for (int n = 0; n < 100000; n++) {
					// A thread returns only a token it actually got, so a correct pool ends with
					// its full count.
					if (context.getAuthToken()) {
						context.retAuthToken();
					}
				}
			}));
		}
		logins.forEach(Thread::start);
		for (Thread login : logins) {
			login.join();
		}
		// Once every thread has been joined, drains the pool to count what is left and then hands
		// the tokens back.
		int taken = 0;
		while (context.getAuthToken()) {
			taken++;
		}
		for (int n = taken; n > 0; n--) {
			context.retAuthToken();
		}
		// The test expects 50 tokens to remain: a lost or duplicated update under contention would
		// change this count.
		assertEquals(50, taken);
	}

	/** A key this server has not cached (made by another server) keeps its tokens over two logins. */
	@Test
	public void loginOfAKeyReadFromTheDbKeepsItsTokens() throws Exception {
		// A made-up key with an OTHER- prefix, written straight into the DB, so this server has
		// never cached it.
		String pushKey = "OTHER-" + UUID.randomUUID() + "A";
		TestServer.update("INSERT INTO PUSH_KEY_MAP (PRIVATE_PUSH_KEY, SVC_NAME, UUID, GCM_PUSH_KEY, APNS_PUSH_KEY, LOCALE, SERVER_INFO)"
				+ " VALUES (?, 'TEST', 'other-device', 'gcm-token', '', 1, '127.0.0.1:1')", pushKey);
		// Each login uses a fresh connection that closes before the next one opens, so the key
		// goes through two separate sessions.
		for (int i = 0; i < 2; i++) {
			try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT)) {
				assertEquals(0, status(login(device, KEY, pushKey)));
			}
		}
		// A fixed sleep rather than polling, because the check is that the GCM token is not
		// overwritten; a poll would succeed at once before any late write.
		Thread.sleep(2500);
		assertEquals("[gcm-token]", query("SELECT GCM_PUSH_KEY FROM PUSH_KEY_MAP WHERE PRIVATE_PUSH_KEY = ?", pushKey).toString());
	}

	/** A key only in the DB: its GCM key is read from there, and a cluster update caches the DB's record. */
	@Test
	public void keyOnlyInTheDbGivesItsGcmKeyAndIsCachedWhole() throws Exception {
		String pushKey = "OTHER-" + UUID.randomUUID() + "A";
		TestServer.update("INSERT INTO PUSH_KEY_MAP (PRIVATE_PUSH_KEY, SVC_NAME, UUID, GCM_PUSH_KEY, APNS_PUSH_KEY, LOCALE, SERVER_INFO)"
				+ " VALUES (?, 'TEST', 'other-device', 'gcm-token', '', 1, '127.0.0.1:1')", pushKey);
		PushCache cache = TestServer.context().getBean(PushCache.class);
		// On a cache miss the GCM key must come from the inserted DB row.
		assertEquals("gcm-token", cache.getGcmPushKey(pushKey));
		cache.updatePushkeyItemByPushKeyFromActivemq(CacheType.PUSH_KEY_CACHE, pushKey,
				new PushKeyItem(new com.telvetia.pushserver.core.key.PushKeyItem(SERVICE, pushKey, "", "", 2, "127.0.0.1:2")));
		PushKeyItem cached = cache.get(CacheType.PUSH_KEY_CACHE, pushKey);
		assertEquals("gcm-token 127.0.0.1:2", cached.getGcmPushKey() + " " + cached.getServerInfo());
	}

	/**
	 * Builds one REST push item as JSON that targets PPC only. messageUuid and deviceMessageUuid
	 * are equal, and the group key is "group-" plus that UUID, so tests can find rows by either
	 * one; the payload carries the UUID as its msg.
	 */
	static String item(String pushKey, String deviceMessageUuid) throws Exception {
		return TestServer.JSON.writeValueAsString(body("pushReceiver", SERVICE, "pushGroupKey", "group-" + deviceMessageUuid,
				"messageUuid", deviceMessageUuid, "deviceMessageUuid", deviceMessageUuid, "ppcPushKey", pushKey, "gcmPushKey", "",
				"apnsPushKey", "", "toPpc", "Y", "toGcm", "N", "toApns", "N", "payload", "{\"type\":\"t\",\"msg\":\"" + deviceMessageUuid + "\"}",
				"ppcBroadcastAction", "act", "ppcApplicationName", "app", "ppcApplicationPackageName", "pkg", "ppcMode", 0));
	}

	/**
	 * Builds the npush form, in which the receivers sit in a deviceMessages list without a device
	 * message UUID, so the server assigns one; the REST test expects it to start with SERVICE.
	 */
	static String nitem(String pushKey) throws Exception {
		return TestServer.JSON.writeValueAsString(body("id", 1, "pushReceiver", SERVICE, "pushGroupKey", "ngroup", "payload", "{\"msg\":\"n\"}",
				"ppcBroadcastAction", "act", "ppcApplicationName", "app", "ppcApplicationPackageName", "pkg", "ppcMode", 0,
				"deviceMessages", List.of(body("ppcPushKey", pushKey, "gcmPushKey", "", "apnsPushKey", "", "toPpc", "Y", "toGcm", "N", "toApns", "N"))));
	}

	/**
	 * Posts for the default TEST service.
	 */
	static String[] post(String path, String authKey, String data) throws Exception {
		return post(path, SERVICE, authKey, data);
	}

	/**
	 * Only the data is URL-encoded; service and authKey go into the form unencoded, so they must
	 * not contain '&' or '='.
	 */
	static String[] post(String path, String service, String authKey, String data) throws Exception {
		return TestServer.http("POST", path, "service=" + service + "&authKey=" + authKey + "&tionPush=Y&data="
				+ URLEncoder.encode(data, StandardCharsets.UTF_8));
	}

	/**
	 * Reads the next message filed under M00000001, the id that pushes share with the login reply,
	 * and returns the first item's deviceMessageUuid.
	 */
	static String pushed(TestServer.Device device) throws Exception {
		return pushedItems(device.read("M00000001")).get(0);
	}

	@SuppressWarnings("unchecked")
	static List<String> pushedItems(Map<String, Map<String, Object>> push) {
		assertEquals("PFAP", push.get("header").get("APPLICATION_ID"));
		return ((List<Map<String, Object>>) push.get("body").get("pushItemList")).stream()
				.map(item -> (String) item.get("deviceMessageUuid")).collect(Collectors.toList());
	}

	/**
	 * The reply holds the HTTP status first and the body second; the body's JSON array yields its
	 * first deviceMessageId, and get() throws if the array is empty.
	 */
	static String rid(String[] reply) throws Exception {
		assertEquals("200", reply[0]);
		return (String) TestServer.JSON.readValue(reply[1], List.class).stream().map(m -> ((Map<?, ?>) m).get("deviceMessageId")).findFirst().get();
	}

	@Test
	public void restPushesReachTheConnectedDevice() throws Exception {
		try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT)) {
			String pushKey = issueKey(device, UUID.randomUUID().toString());
			assertEquals(0, status(login(device, KEY, pushKey)));
			String uuid = UUID.randomUUID().toString();
			// Each of the four endpoints is posted in turn, and each push must reach the device
			// before the next post.
			assertEquals("200", post("push/service", KEY, "[" + item(pushKey, uuid) + "]")[0]);
			assertEquals(uuid, pushed(device));
			// The rservice form answers with the device message id, which must match the one the
			// device receives.
			assertEquals(rid(post("push/rservice", KEY, "[" + item(pushKey, "x") + "]")), pushed(device));
			assertEquals("200", post("npush/service", KEY, "[" + nitem(pushKey) + "]")[0]);
			assertTrue(pushed(device).startsWith(SERVICE));
			assertEquals(rid(post("npush/rservice", KEY, "[" + nitem(pushKey) + "]")), pushed(device));
		}
	}

	@Test
	public void restPushToAnAbsentDeviceIsHeldForItsLogin() throws Exception {
		// The key's device has disconnected, so this push has no session to go to and must be
		// held.
		String pushKey = absentKey();
		String uuid = UUID.randomUUID().toString();
		assertEquals("200", post("push/service", KEY, "[" + item(pushKey, uuid) + "]")[0]);
		try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT)) {
			// The push sent while the device was away is expected as the first message after
			// login.
			assertEquals(uuid, loginAndHeld(device, pushKey));
		}
	}

	/** Logs in and gives the first held message; the held push may come before the login's answer. */
	static String loginAndHeld(TestServer.Device device, String pushKey) throws Exception {
		// Both the login reply and the push arrive under M00000001, so the first read may be
		// either of them.
		Map<String, Map<String, Object>> first = login(device, KEY, pushKey);
		// A PPSE header means this is the login reply, and the held push still follows.
		if ("PPSE".equals(first.get("header").get("APPLICATION_ID"))) {
			assertEquals(0, status(first));
			return pushed(device);
		}
		// Otherwise the push came first and the login reply is the next M00000001 message.
		assertEquals(0, status(device.read("M00000001")));
		return pushedItems(first).get(0);
	}

	@Test
	public void restPushAnswersNoContentUnauthorizedAndBadRequest() throws Exception {
		// Every endpoint must answer 204 for empty data, 401 for a wrong key and 400 for the
		// unparsable text "{".
		for (String path : new String[] { "push/service", "push/rservice", "npush/service", "npush/rservice" }) {
			assertEquals(path, "204", post(path, KEY, "")[0]);
			assertEquals(path, "401", post(path, "wrong", "[]")[0]);
			assertEquals(path, "400", post(path, KEY, "{")[0]);
		}
		// With tionPush=N the right key is still refused with 401.
		assertEquals("401", TestServer.http("POST", "push/service", "service=TEST&authKey=" + KEY + "&tionPush=N&data=[]")[0]);
		// An "x" put before the payload's opening brace keeps the outer JSON valid while making
		// the payload invalid, which rservice refuses with 400.
		assertEquals("400", post("push/rservice", KEY, "[" + item("k", "u").replace("\"payload\":\"{", "\"payload\":\"x{") + "]")[0]);
	}

	/** The per-minute renewal frees a service's sending count even when devices of an unlicensed service exist. */
	@Test
	public void sendingLimitIsRenewedDespiteDevicesOfAnUnlicensedService() throws Exception {
		// INSERT IGNORE keeps a repeated run from failing on keys that already exist; one row
		// belongs to a service that has no licence at all.
		TestServer.update("INSERT IGNORE INTO PUSH_KEY_MAP (PRIVATE_PUSH_KEY, SVC_NAME) VALUES ('A-UNLICENSED-KEY', 'A-UNLICENSED'),"
				+ " ('H4LIMIT-KEY', 'H4LIMIT')");
		Authentication auth = TestServer.context().getBean(Authentication.class);
		// Licenses H4LIMIT with values under which, as the following posts show, one push is
		// allowed before the renewal.
		auth.updateAuthValues("H4LIMIT", new AuthValues(null, "H4LIMIT", KEY, KEY, "1000", "1", "99991231"));
		// Called between the steps, so each post meets the status as it stands after the previous
		// one.
		auth.getAuthStatusByServiceName();
		String data = "[" + item("H4LIMIT-KEY", UUID.randomUUID().toString()) + "]";
		assertEquals("200", post("push/service", "H4LIMIT", KEY, data)[0]);
		auth.getAuthStatusByServiceName();
		// The first push has been counted, so the same service is now refused.
		assertEquals("401", post("push/service", "H4LIMIT", KEY, data)[0]);
		// Runs the per-minute renewal directly instead of waiting a minute; the next post must be
		// accepted again.
		TestServer.context().getBean(RealTimeAuthRenewal.class).renewal();
		auth.getAuthStatusByServiceName();
		assertEquals("200", post("push/service", "H4LIMIT", KEY, "[" + item("H4LIMIT-KEY", UUID.randomUUID().toString()) + "]")[0]);
	}

	@Test
	public void acknowledgementRecordsDeliveryAndCancelsTheWakeUp() throws Exception {
		AwakeUpNotification wakeUps = TestServer.context().getBean(AwakeUpNotification.class);
		try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT)) {
			String pushKey = issueKey(device, UUID.randomUUID().toString());
			assertEquals(0, status(login(device, KEY, pushKey)));
			String uuid = UUID.randomUUID().toString();
			// Records the current count of pending wake-ups, since other tests' items may still be
			// in it.
			long waiting = wakeUps.notificationSize();
			assertEquals("200", post("push/service", KEY, "[" + item(pushKey, uuid) + "]")[0]);
			assertEquals(uuid, pushed(device));
			// Delivering the push should add exactly one pending wake-up until the device
			// acknowledges it.
			assertTrue(waitFor(2000, () -> wakeUps.notificationSize() == waiting + 1));
			// Acknowledges the push on both PPC and GCM with status 0.
			Map<String, Map<String, Object>> reply = call(device, "PFAP", "M00000002", body("pushItemResultList",
					List.of(body("type", "PPC", "deviceMessageUuid", uuid, "status", 0), body("type", "GCM", "deviceMessageUuid", uuid, "status", 0))));
			// The acknowledgement reply is expected to carry status 1.
			assertEquals(1, status(reply));
			// The acknowledgement must remove the wake-up that the delivery added.
			assertEquals(waiting, wakeUps.notificationSize());
			// Delivery is recorded when PUSH_SUCCESS_STATUS holds "0" for PPC and the
			// PUSH_PROGRESS_STATUS row has gone.
			assertTrue(waitFor(5000, () -> query("SELECT PUSH_STATUS FROM PUSH_SUCCESS_STATUS WHERE DEVICE_MESSAGE_UUID = ? AND PUSH_TYPE = 'PPC'", uuid).equals(List.of("0"))
					&& query("SELECT PUSH_STATUS FROM PUSH_PROGRESS_STATUS WHERE DEVICE_MESSAGE_UUID = ?", uuid).isEmpty()));
		}
	}

	/** The keep-alive is answered and consumed; that it keeps the key cached past its expiry was tried with a short expiry. */
	@Test
	public void keepAliveReachesItsListener() throws Exception {
		KeepAliveQueue queue = TestServer.context().getBean(PushServerContext.class).getKeepAliveQueue();
		try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT)) {
			String uuid = UUID.randomUUID().toString();
			String pushKey = issueKey(device, uuid);
			// The keep-alive goes out with an empty header on a connection that issued a key but
			// never logged in.
			device.send("PPSE", "KEEPALIVE", body(), body("pushKey", pushKey, "uuid", uuid));
			assertEquals(0, status(device.read("KEEPALIVE")));
			// An empty queue within 2000 ms shows that the listener has consumed the keep-alive.
			assertTrue(waitFor(2000, () -> queue.getRemainQueueSize() == 0));
		}
	}

	/**
	 * Counts the rows of a table for one message UUID; the table name is concatenated into the
	 * SQL, so only the fixed names used here are passed.
	 */
	static String rows(String table, String uuid) throws Exception {
		return query("SELECT COUNT(*) FROM " + table + " WHERE MESSAGE_UUID = ?", uuid).get(0);
	}

	@Test
	public void dbAgentWritesTheRowsOfAHeldPush() throws Exception {
		String pushKey = absentKey();
		String uuid = UUID.randomUUID().toString();
		assertEquals("200", post("push/service", KEY, "[" + item(pushKey, uuid) + "]")[0]);
		// A push held for an absent device is expected to reach progress status 1001 on its PPC
		// row.
		assertTrue(waitFor(5000, () -> query("SELECT PUSH_STATUS FROM PUSH_PROGRESS_STATUS WHERE DEVICE_MESSAGE_UUID = ? AND PUSH_TYPE = 'PPC'", uuid).equals(List.of("1001"))));
		// Exactly one group, data and device row each, so the held push is not written twice.
		assertEquals("1", rows("PUSH_GROUP", uuid));
		assertEquals("1", rows("PUSH_DATA", uuid));
		assertEquals("1", rows("PUSH_DEVICE", uuid));
		// The history must contain both 9999 and 1001 as statuses the push went through.
		assertTrue(waitFor(5000, () -> query("SELECT PPC_PUSH_STATUS FROM PUSH_HISTORY WHERE DEVICE_MESSAGE_UUID = ? ORDER BY HISTORY_ID", uuid).containsAll(List.of("9999", "1001"))));
		// The npush form has its device message id assigned by the server, so the message UUID is
		// looked up through PUSH_DEVICE before the row counts.
		String device = rid(post("npush/rservice", KEY, "[" + nitem(pushKey) + "]"));
		assertTrue(waitFor(5000, () -> query("SELECT PUSH_STATUS FROM PUSH_PROGRESS_STATUS WHERE DEVICE_MESSAGE_UUID = ?", device).equals(List.of("1001"))));
		String messageUuid = query("SELECT MESSAGE_UUID FROM PUSH_DEVICE WHERE DEVICE_MESSAGE_UUID = ?", device).get(0);
		assertEquals("1", rows("PUSH_GROUP", messageUuid));
		assertEquals("1", rows("PUSH_DATA", messageUuid));
	}

	/** A SYNC write of a cached push stores the statuses it went through. */
	@Test
	public void syncUpdateStoresTheStatusHistory() throws Exception {
		String uuid = UUID.randomUUID().toString();
		// The key's device is absent, so the push stays in the cache with status 1001.
		assertEquals("200", post("push/service", KEY, "[" + item(absentKey(), uuid) + "]")[0]);
		assertTrue(waitFor(5000, () -> query("SELECT PUSH_STATUS FROM PUSH_PROGRESS_STATUS WHERE DEVICE_MESSAGE_UUID = ?", uuid).equals(List.of("1001"))));
		PushCache cache = TestServer.context().getBean(PushCache.class);
		PushItem pushItem = cache.getMessage(CacheType.PUSH_ITEM_CACHE, uuid);
		// Sets a new PPC status on the cached item and writes it back in SYNC mode; the history
		// must then show 1999.
		pushItem.setPpcPushStatus(1999);
		cache.updateMessage(CacheType.PUSH_ITEM_CACHE, uuid, pushItem, Mode.SYNC);
		assertTrue(waitFor(5000, () -> query("SELECT PPC_PUSH_STATUS FROM PUSH_HISTORY WHERE DEVICE_MESSAGE_UUID = ?", uuid).contains("1999")));
	}

	/** A PPC push item of its own ids for the DB writes; a push key over 512 characters fails its status row. */
	static PushItem dbItem(String pushKey) {
		PushItem item = new PushItem();
		String uuid = UUID.randomUUID().toString();
		item.setMessageUuid(uuid);
		item.setDeviceMessageUuid(uuid);
		// Gives each item a random group id below 2^40, reused as its data id, so repeated runs
		// and items do not clash.
		item.setSystemId(77);
		item.setPushGroupId(ThreadLocalRandom.current().nextLong(1L << 40));
		item.setPushDataId(item.getPushGroupId());
		item.setPushReceiver(SERVICE);
		item.setPpcPushKey(pushKey);
		item.setToPpc("Y");
		return item;
	}

	/** A failed insert is reported and leaves neither rows nor flags behind, so a second call writes the item. */
	@Test
	public void failedInsertsLeaveNoRowsAndAreRetried() throws Exception {
		DatabaseMediator db = TestServer.context().getBean(DatabaseMediator.class);
		// 600 characters, over the 512 that the item's status row can take, so every insert
		// holding this key fails.
		String tooLong = "k".repeat(600);
		// first and listed are valid but each is batched with a failing item, which shows whether
		// a batch fails as a whole.
		PushItem single = dbItem(tooLong), first = dbItem("k"), listed = dbItem("k"), contained = dbItem(tooLong);
		MessagePushItem message = new MessagePushItem();
		message.setMessageUuid(UUID.randomUUID().toString());
		message.setSystemId(77);
		// The message carries the same group id as the failing item it contains.
		message.setPushGroupId(contained.getPushGroupId());
		message.getPushItems().add(contained);
		assertThrows(RuntimeException.class, () -> db.insertPushItemImmediately(single));
		assertThrows(RuntimeException.class, () -> db.insertPushItems(new PushItem[] { first, dbItem(tooLong) }));
		assertThrows(RuntimeException.class, () -> db.insertPushItems(List.of(listed, dbItem(tooLong))));
		assertThrows(RuntimeException.class, () -> db.insertMessagePushItemImmediately(message));
		// After the failures no item, valid or not, may be flagged as inserted or have a
		// PUSH_DEVICE row.
		for (PushItem item : List.of(single, first, listed, contained)) {
			assertFalse(item.isInserted() || item.isPpcProgressInserted());
			assertEquals("0", rows("PUSH_DEVICE", item.getMessageUuid()));
		}
		assertEquals("0", rows("PUSH_GROUP", message.getMessageUuid()));
		// With the key shortened, the same item must insert, ending with progress status 9999, so
		// the failure left no flag that blocks the retry.
		single.setPpcPushKey("k");
		db.insertPushItemImmediately(single);
		assertEquals("[9999]", query("SELECT PUSH_STATUS FROM PUSH_PROGRESS_STATUS WHERE DEVICE_MESSAGE_UUID = ?", single.getDeviceMessageUuid()).toString());
	}

	/** The array form of the status update gives each channel its own status and leaves a delivered channel as it is. */
	@Test
	public void statusUpdateOfAnArrayTakesEachChannelsOwnStatus() throws Exception {
		// Both items target all three channels with PPC at 1001 and get GCM and APNS progress rows
		// at 9999 beforehand.
		PushItem delivered = dbItem("k"), pending = dbItem("k");
		for (PushItem item : List.of(delivered, pending)) {
			item.setToGcm("Y");
			item.setToApns("Y");
			item.setPpcPushStatus(1001);
			TestServer.update("INSERT INTO PUSH_PROGRESS_STATUS (DEVICE_MESSAGE_UUID, PUSH_TYPE, PUSH_STATUS) VALUES (?, 'GCM', 9999), (?, 'APNS', 9999)",
					item.getDeviceMessageUuid(), item.getDeviceMessageUuid());
		}
		// delivered gets status 0 on both extra channels, pending gets 1002 for GCM and 1003 for
		// APNS.
		delivered.setGcmPushStatus(0);
		delivered.setApnsPushStatus(0);
		pending.setGcmPushStatus(1002);
		pending.setApnsPushStatus(1003);
		TestServer.context().getBean(DatabaseMediator.class).updatePushItemsImmediately(new PushItem[] { delivered, pending });
		// Ordering by PUSH_TYPE puts APNS before GCM; no PPC row was inserted, so each item yields
		// two statuses.
		String sql = "SELECT PUSH_STATUS FROM PUSH_PROGRESS_STATUS WHERE DEVICE_MESSAGE_UUID = ? ORDER BY PUSH_TYPE";
		// The delivered item's rows stay at 9999.
		assertEquals("[9999, 9999]", query(sql, delivered.getDeviceMessageUuid()).toString());
		// APNS then GCM, so 1003 then 1002: each channel took its own status rather than one
		// shared value.
		assertEquals("[1003, 1002]", query(sql, pending.getDeviceMessageUuid()).toString());
	}

	/** Held pushes no longer cached (as after a restart) come from the DB pages at login, once each. */
	@Test
	public void loginSendsHeldPushesFromTheDb() throws Exception {
		String pushKey = absentKey();
		String uuid = UUID.randomUUID().toString();
		assertEquals("200", post("push/service", KEY, "[" + item(pushKey, uuid) + "]")[0]);
		assertTrue(waitFor(5000, () -> query("SELECT PUSH_STATUS FROM PUSH_PROGRESS_STATUS WHERE DEVICE_MESSAGE_UUID = ?", uuid).equals(List.of("1001"))));
		PushCache cache = TestServer.context().getBean(PushCache.class);
		// Clears both caches for the key and the message, so the login can find the held push only
		// in the DB.
		cache.removeSentMessagesByPushKey(pushKey);
		cache.remove(CacheType.PUSH_ITEM_CACHE, uuid);
		try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT)) {
			assertEquals(uuid, loginAndHeld(device, pushKey));
			// The acknowledgement is sent so that a success row gets written for the push read
			// from the DB.
			call(device, "PFAP", "M00000002", body("pushItemResultList", List.of(body("type", "PPC", "deviceMessageUuid", uuid, "status", 0))));
		}
		assertTrue(waitFor(5000, () -> query("SELECT PUSH_STATUS FROM PUSH_SUCCESS_STATUS WHERE DEVICE_MESSAGE_UUID = ?", uuid).equals(List.of("0"))));
		// Still one row each, so sending from the DB did not insert the push again.
		assertEquals("1", rows("PUSH_DEVICE", uuid));
		assertEquals("1", rows("PUSH_GROUP", uuid));
	}

	/**
	 * GETs a search path and joins the status and the body with a space, e.g. "200 \"1001\"".
	 */
	static String search(String path, String query) throws Exception {
		String[] reply = TestServer.http("GET", "search/" + path + "?service=" + SERVICE + "&authKey=" + KEY + "&" + query, null);
		return reply[0] + " " + reply[1];
	}

	@Test
	public void searchReadsTheStatusesBack() throws Exception {
		String pushKey = absentKey();
		String uuid = UUID.randomUUID().toString();
		assertEquals("200", post("push/service", KEY, "[" + item(pushKey, uuid) + "]")[0]);
		// Polls the search because the status is written asynchronously.
		assertTrue(waitFor(5000, () -> search("pushPpcStatus", "deviceMessageUuid=" + uuid).equals("200 \"1001\"")));
		assertTrue(waitFor(5000, () -> !query("SELECT 1 FROM PUSH_PROGRESS_STATUS WHERE DEVICE_MESSAGE_UUID = ?", uuid).isEmpty()));
		// The fields appear in this fixed order, since the whole reply is compared as text.
		String statuses = "\"ppcPushStatus\":1001,\"apnsPushStatus\":9999,\"gcmPushStatus\":9999";
		assertEquals("200 {" + statuses + "}", search("pushStatus", "deviceMessageUuid=" + uuid));
		assertEquals("200 \"9999\"", search("pushGcmStatus", "deviceMessageUuid=" + uuid));
		assertEquals("200 \"9999\"", search("pushApnsStatus", "deviceMessageUuid=" + uuid));
		String list = "200 [{" + statuses + ",\"deviceMessageUuid\":\"" + uuid + "\"}]";
		assertEquals(list, search("pushPpcStatusWithPushGroupKey", "pushGroupKey=group-" + uuid));
		assertEquals(list, search("pushPpcStatusByDeviceMessageUuids", "deviceMessageUuids=" + URLEncoder.encode("[\"" + uuid + "\"]", StandardCharsets.UTF_8)));
		// An unknown device message UUID gives -1 for every channel.
		assertEquals("200 {\"ppcPushStatus\":-1,\"apnsPushStatus\":-1,\"gcmPushStatus\":-1}", search("pushStatus", "deviceMessageUuid=none"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void sessionListAndReportShowALoggedInDevice() throws Exception {
		// A second connection, which never logs in, sends the list and report requests.
		try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT); TestServer.Device admin = new TestServer.Device(TestServer.TAS_PORT)) {
			String pushKey = issueKey(device, UUID.randomUUID().toString());
			assertEquals(0, status(login(device, KEY, pushKey)));
			// The session list refuses a wrong auth with 1000.
			assertEquals(1000, status(call(admin, "PPSE", "M00000003", body("serviceId", SERVICE, "auth", "wrong", "pushKey", "*"))));
			// Searches with only the key's last 12 characters, and the first session found must be
			// the logged-in key.
			Map<String, Object> list = call(admin, "PPSE", "M00000003", body("serviceId", SERVICE, "auth", KEY, "pushKey", pushKey.substring(pushKey.length() - 12))).get("body");
			assertEquals(pushKey, ((List<Map<String, Object>>) list.get("sessionList")).get(0).get("pushKey"));
			assertTrue((Integer) list.get("pushKeyTotalCount") >= 2);
			// Asks the A00000001 report for the key's session, which must be reported as present.
			String report = (String) call(admin, "PPSE", "A00000001", body("jsonStr", "{\"option\":\"session\",\"pushKey\":\"" + pushKey + "\"}")).get("body").get("jsonStr");
			assertEquals("\n2. SessionInfo : true", report);
			report = (String) call(admin, "PPSE", "A00000001", body("jsonStr", "{\"option\":\"cache\",\"target\":\"pushKey\",\"key\":\"" + pushKey + "\"}")).get("body").get("jsonStr");
			assertTrue(report, report.endsWith("PUSH_KEY_CACHE : \ntrue"));
		}
	}

	@Test
	public void dummySessionsAreClosedAfterSixtySecondsAndClosedDevicesLeave() throws Exception {
		SessionManagement sessions = TestServer.context().getBean(SessionManagement.class);
		String pushKey;
		try (TestServer.Device device = new TestServer.Device(TestServer.TAS_PORT)) {
			pushKey = issueKey(device, UUID.randomUUID().toString());
			assertEquals(0, status(login(device, KEY, pushKey)));
			// Sleeps until 61 s after the dummy connection opened; Math.max stops a negative
			// value, which Thread.sleep rejects, once that moment has passed.
			Thread.sleep(Math.max(0, dummySince + 61000 - System.currentTimeMillis()));
			// Runs the cleaner directly instead of waiting for its schedule.
			TestServer.context().getBean(DummySessionCleaner.class).removeDummyIoSession();
			// The dummy connection has been closed, so reading from it gives null.
			assertEquals(null, dummy.read("any"));
			// The logged-in device must outlast the cleaning, and the next request shows it still
			// answers.
			assertTrue(sessions.exist(pushKey));
			assertEquals(0, status(call(device, "PPSE", "M00000003", body("serviceId", SERVICE, "auth", KEY, "pushKey", pushKey))));
		}
		// Once the device has closed, its session must be gone within 2000 ms.
		assertTrue(waitFor(2000, () -> !sessions.exist(pushKey)));
	}
}
