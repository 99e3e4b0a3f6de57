/*
 * Checks the GCM and APNS side of the running test server end to end. Devices and REST calls
 * register tokens, and pushes go out through the GCM and APNS services. Statuses and retry history
 * are read back from the database, and the feedback and wake-up schedulers are started by hand.
 * setUp licenses the services and stores a generated PKCS12 keystore and an API key for H5T and
 * H5Q. It then sets retry counts of 3 through configuration messages. Helpers poll with await
 * because every effect happens asynchronously.
 */
package com.telvetia.pushserver;

import static com.telvetia.pushserver.TestServer.TAS_PORT;
import static com.telvetia.pushserver.TestServer.context;
import static com.telvetia.pushserver.TestServer.http;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import com.telvetia.pushserver.core.config.RuntimeConfiguration;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.scheduler.ApnsFeedbackScheduler;
import com.telvetia.pushserver.scheduler.WakeupMessageScheduler;

import org.apache.camel.ProducerTemplate;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * GCM and APNS: token registration, keystore upload, delivery through the GCM and APNS stand-ins
 * with retries, the delivery queues, APNS feedback, wake-ups and the PC version check. Services
 * H5T and H5Q (GCM key and keystore) and H5N (neither) are set up here as an operator would:
 * their configuration rows, a keystore made with keytool, and configuration messages.
 */
public class GcmApnsJobsTest {
	private static final String SVC = "H5T";
	private static final String KEY = "h5t-auth";
	/**
	 * A 64-character hex APNS token, used wherever a token must be accepted.
	 */
	private static final String GOOD_APNS = "a0b1c2d3e4f5a6b7c8d9e0f1a2b3c4d5e6f7a8b9c0d1e2f3a4b5c6d7e8f9a0b1";
	/**
	 * JdbcTemplate over the server's own dataSource, so reads see what the server wrote; shared by
	 * all tests.
	 */
	private static JdbcTemplate db;
	/**
	 * The generated keystore; its bytes go into the configuration rows and its path into the
	 * apnsSave request.
	 */
	private static File keyStore;

	@BeforeClass
	public static void setUp() throws Exception {
		db = new JdbcTemplate(context().getBean("dataSource", DataSource.class));
		keyStore = File.createTempFile("h5t-apns", ".p12");
		// Deleting the empty temp file leaves only the name, because keytool must create the store
		// itself.
		keyStore.delete();
		// keytool must exit with 0; the store password h5pass is the one written to the rows.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "apns",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=push test", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", "h5pass", "-keypass", "h5pass").inheritIO().start().waitFor());
		keyStore.deleteOnExit();
		Map<String, Object> conf = new HashMap<>();
		for (String svc : new String[] { SVC, "H5Q", "H5N" }) {
			TestServer.license(svc, KEY);
			// Configuration keys are the service in lower case plus the setting, as in
			// h5t.pse.gcm.max.retry.count; 3 is the attempt count later tests expect.
			conf.put(svc.toLowerCase() + ".pse.gcm.max.retry.count", 3);
			conf.put(svc.toLowerCase() + ".pse.apns.max.retry.count", 3);
			// H5N gets no row, so it has neither a GCM API key nor a keystore.
			if (!svc.equals("H5N")) {
				// ON DUPLICATE KEY UPDATE lets setup run again over rows left by an earlier run.
				db.update("INSERT INTO PUSH_SERVICE_CONF (PUSH_RECEIVER, APNS_KEY_STORE_DATA, APNS_KEY_STORE_PASSWORD, GCM_API_KEY)"
						+ " VALUES (?, ?, 'h5pass', 'h5-api-key') ON DUPLICATE KEY UPDATE APNS_KEY_STORE_DATA = VALUES(APNS_KEY_STORE_DATA),"
						+ " APNS_KEY_STORE_PASSWORD = 'h5pass', GCM_API_KEY = 'h5-api-key'", svc, Files.readAllBytes(keyStore.toPath()));
				// The change message makes the server read that service's keystore row again.
				config(Map.of("apns.keyStore.data.change", svc));
			}
		}
		config(conf);
		// H5Q's values are awaited as proof that both kinds of message were applied before any
		// test runs.
		assertTrue(await(() -> rc().getValue("h5q.gcm.apiKey", String.class) != null && rc().getValue("h5q.pse.apns.max.retry.count", Integer.class) != null));
	}

	/** GCM and APNS tokens of a registered push key, over REST and from the device. */
	@Test
	public void tokensAreStoredForRegisteredPushKeys() throws Exception {
		String android = issueKey("A");
		String ios = issueKey("I");
		// The first element of the answer is the HTTP status as text.
		assertEquals("200", saveTokens("gcm", android, "gcmPushKey", "gcm-h5-rest")[0]);
		assertEquals("200", saveTokens("apns", ios, "apnsPushKey", GOOD_APNS)[0]);
		// Tokens reach PUSH_KEY_MAP after the REST answer, so the columns are polled.
		assertTrue(await(() -> "gcm-h5-rest".equals(column(android, "GCM_PUSH_KEY")) && GOOD_APNS.equals(column(ios, "APNS_PUSH_KEY"))));

		// A later registration from the device overwrites the token saved over REST.
		assertEquals(0, registerFromDevice(android, "gcm-h5-device"));
		assertTrue(await(() -> "gcm-h5-device".equals(column(android, "GCM_PUSH_KEY"))));
	}

	@Test
	public void unknownPushKeyIsRefused() throws Exception {
		// The trailing A gives the key the form of an Android key, so only its being unknown
		// causes 412 over REST and 1001 from the device.
		assertEquals("412", saveTokens("gcm", "H5-unknown-" + UUID.randomUUID() + "A", "gcmPushKey", "x")[0]);
		assertEquals(1001, registerFromDevice("H5-unknown-" + UUID.randomUUID() + "A", "x"));
	}

	/**
	 * The keystore file is stored for the service and the running server reloads it. The
	 * service's own key is asked, and the keystore password is not printed.
	 */
	@Test
	public void keystoreIsSavedAndReloaded() throws Exception {
		TestServer.license("H5K", KEY);
		// INSERT IGNORE keeps an H5K row from an earlier run; the id is read back either way.
		db.update("INSERT IGNORE INTO PUSH_SERVICE_CONF (PUSH_RECEIVER) VALUES ('H5K')");
		long id = db.queryForObject("SELECT ID FROM PUSH_SERVICE_CONF WHERE PUSH_RECEIVER = 'H5K'", Long.class);
		// keyPath points at a file on this host, which the server reads itself; production N must
		// end up as false.
		String data = "{\"keyPath\":\"" + keyStore.getPath() + "\",\"password\":\"h5pass\",\"production\":\"N\",\"lastModifier\":\"h5\"}";
		String query = "&data=" + URLEncoder.encode(data, StandardCharsets.UTF_8);
		// A management key that is not the service's own is refused with 401 before anything is
		// stored.
		assertEquals("401", http("POST", "management/apnsSave?service=H5K&authKey=YOUR_MANAGEMENT_AUTH_KEY" + query, null)[0]);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer to check what the save prints, and it is restored in
		// finally even if the request fails.
		System.setOut(new PrintStream(printed, true));
		String[] answer;
		try {
			answer = http("POST", "management/apnsSave?service=H5K&authKey=" + KEY + query, null);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains(keyStore.getPath()));
		assertFalse(printed.toString().contains("h5pass"));
		assertEquals("200", answer[0]);
		// The answer body is the id of the configuration row the keystore went into.
		assertEquals("{\"serviceId\":" + id + "}", answer[1]);
		byte[] file = Files.readAllBytes(keyStore.toPath());
		assertArrayEquals(file, db.queryForObject("SELECT APNS_KEY_STORE_DATA FROM PUSH_SERVICE_CONF WHERE ID = ?", byte[].class, id));

		// Saving does not change the running configuration; only the change message below does, so
		// the values differ until then.
		assertFalse(Arrays.equals(file, rc().getValue("h5k.apns.keyStore.data", byte[].class)));
		config(Map.of("apns.keyStore.data.change", "H5K"));
		assertTrue(await(() -> Arrays.equals(file, rc().getValue("h5k.apns.keyStore.data", byte[].class))));
		assertEquals("h5pass", rc().getValue("h5k.apns.keyStore.password", String.class));
		assertEquals(Boolean.FALSE, rc().getValue("h5k.apns.keyStore.production", Boolean.class));
	}

	/** A REST push with toGcm=Y is accepted by the GCM stand-in. */
	@Test
	public void gcmPushIsDelivered() throws Exception {
		String pushKey = issueKey("A");
		String dmu = push(SVC, item(pushKey, "gcm-h5-ok", "", "N", "Y", "N"));
		// Status 0 in PUSH_SUCCESS_STATUS marks a delivery the GCM service accepted; status
		// returns -1 while the row is missing, so await keeps polling.
		assertTrue(await(() -> status(dmu, "GCM", "PUSH_SUCCESS_STATUS") == 0));
	}

	/** A refused token is tried max.retry.count times; a service without API key gets 3017. */
	@Test
	public void gcmFailuresAreRetriedUpToMaxCount() throws Exception {
		// A token starting with bad- is refused with 3007; the random suffix keeps history rows
		// from other runs out of the count.
		String refused = push(SVC, item(issueKey("A"), "bad-h5-" + UUID.randomUUID(), "", "N", "Y", "N"));
		String noApiKey = push("H5N", item(issueKey("A", "H5N"), "gcm-h5-nokey", "", "N", "Y", "N"));
		// Three history rows each, matching the retry count set in setUp.
		assertTrue(await(() -> attempts(refused, "GCM", 3007) == 3 && attempts(noApiKey, "GCM", 3017) == 3));
		// After the last attempt the item has left the resend map.
		assertFalse(ctx().getReSendGCMMap().containsKey(refused));
		assertEquals(3007, status(refused, "GCM", "PUSH_PROGRESS_STATUS"));
		assertEquals(3017, status(noApiKey, "GCM", "PUSH_PROGRESS_STATUS"));
	}

	/** A GCM-only push for several devices reaches every device, not only the first. */
	@Test
	public void gcmOnlyPushReachesEveryDevice() throws Exception {
		Map<String, Object> first = item(issueKey("A"), "gcm-h5-first", "", "N", "Y", "N");
		Map<String, Object> second = item(issueKey("A"), "gcm-h5-second", "", "N", "Y", "N");
		// Both items go in one request; only the first uuid is returned, so the second is read
		// from its own map.
		push(SVC, first, second);
		assertTrue(await(() -> status((String) first.get("deviceMessageUuid"), "GCM", "PUSH_SUCCESS_STATUS") == 0
				&& status((String) second.get("deviceMessageUuid"), "GCM", "PUSH_SUCCESS_STATUS") == 0));
	}

	/** A REST push with toApns=Y is sent to the APNS stand-in with the service's keystore. */
	@Test
	public void apnsPushIsDelivered() throws Exception {
		String dmu = push(SVC, item(issueKey("I"), "", GOOD_APNS, "N", "N", "Y"));
		assertTrue(await(() -> status(dmu, "APNS", "PUSH_SUCCESS_STATUS") == 0));
	}

	/** APNS error status 5 (invalid token size) gives 2010, tried max.retry.count times. */
	@Test
	public void apnsErrorResponseIsRetried() throws Exception {
		// The token carries status 5 after its bad prefix; three 2010 rows match the retry count
		// set in setUp.
		String dmu = push(SVC, item(issueKey("I"), "", refusedApnsToken(5), "N", "N", "Y"));
		assertTrue(await(() -> attempts(dmu, "APNS", 2010) == 3));
		assertEquals(2010, status(dmu, "APNS", "PUSH_PROGRESS_STATUS"));
	}

	/** Lists of pushes on the GCM and APNS queues are sent; refused ones wait for a resend. */
	@Test
	public void gcmAndApnsQueuesFeedTheServices() throws Exception {
		// Raising H5Q's retry counts to 1000 keeps the failed items waiting in the resend maps
		// long enough to be seen there.
		config(Map.of("h5q.pse.gcm.max.retry.count", 1000, "h5q.pse.apns.max.retry.count", 1000));
		// Queued items carry no PPC key: one has only a refused GCM token, the other only a
		// refused APNS token.
		PushItem gcm = queued("bad-h5-queue-" + UUID.randomUUID(), "");
		PushItem apns = queued("", refusedApnsToken(8));
		ProducerTemplate camel = context().getBean("camelTemplate", ProducerTemplate.class);
		String domain = System.getProperty("domain");
		// Each queue message body is a list of PushItems.
		camel.sendBody("activemq:queue:" + domain + ".gcm", new ArrayList<>(List.of(gcm)));
		camel.sendBody("activemq:queue:" + domain + ".apns", new ArrayList<>(List.of(apns)));
		try {
			assertTrue(await(() -> ctx().getReSendGCMMap().containsKey(gcm.getDeviceMessageUuid())
					&& ctx().getReSendAPNSMap().containsKey(apns.getDeviceMessageUuid())));
			assertEquals(3007, ctx().getReSendGCMMap().get(gcm.getDeviceMessageUuid()).getGcmPushStatus());
			assertEquals(2013, ctx().getReSendAPNSMap().get(apns.getDeviceMessageUuid()).getApnsPushStatus());
		} finally {
			// Lowering the counts to 1 in finally lets the items leave the maps, and it also
			// undoes the raise if an assertion fails.
			config(Map.of("h5q.pse.gcm.max.retry.count", 1, "h5q.pse.apns.max.retry.count", 1));
		}
		assertTrue(await(() -> !ctx().getReSendGCMMap().containsKey(gcm.getDeviceMessageUuid())
				&& !ctx().getReSendAPNSMap().containsKey(apns.getDeviceMessageUuid())));
	}

	/** A refused token comes back from the feedback service; a device history row drops it. */
	@Test
	public void apnsFeedbackIsStoredAndCleared() throws Exception {
		String token = refusedApnsToken(8);
		String dmu = push(SVC, item(issueKey("I"), "", token, "N", "N", "Y"));
		// Waits for the third refused attempt, so the token has gone to APNS before feedback is
		// read.
		assertTrue(await(() -> attempts(dmu, "APNS", 2013) == 3));
		ApnsFeedbackScheduler feedback = context().getBean(ApnsFeedbackScheduler.class);
		// start runs a pass synchronously; the count after the second call is checked without
		// waiting.
		feedback.start();
		assertTrue(await(() -> db.queryForObject("SELECT COUNT(*) FROM PUSH_FEEDBACK WHERE TYPE = 'APNS' AND PUSH_KEY = ?", Integer.class, token) == 1));

		// SERNO is the token's last 32 characters, and RELATED_KEY is the token with a space on
		// each side.
		db.update("INSERT INTO DEVICE_HISTORY_LOG (SERNO, CUR_STATUS, RELATED_KEY, LAST_UPDATE) VALUES (?, 'DELETED', ?, NOW())",
				token.substring(32), " " + token + " ");
		// The second pass sees the DELETED history row for this token and removes its feedback
		// row.
		feedback.start();
		assertEquals(0, (int) db.queryForObject("SELECT COUNT(*) FROM PUSH_FEEDBACK WHERE PUSH_KEY = ?", Integer.class, token));
	}

	/** A pushed device that does not acknowledge gets a GCM wake-up in its language and a notice row. */
	@Test
	public void unacknowledgedDeviceIsWokenUp() throws Exception {
		String pushKey = issueKey("A");
		String token = "gcm-h5-wake-" + UUID.randomUUID();
		// The device gets a GCM token first, so its wake-up can go out over GCM.
		assertEquals("200", saveTokens("gcm", pushKey, "gcmPushKey", token)[0]);
		try (TestServer.Device device = new TestServer.Device(TAS_PORT)) {
			// Locale 4 selects the language of the wake-up text checked in the GCM log below.
			device.send("PPSE", "M00000001", new HashMap<>(Map.of("OS_TYPE", "A")),
					Map.of("serviceId", SVC, "auth", KEY, "pushKey", pushKey, "locale", 4));
			assertEquals(0, device.read("M00000001").get("header").get("status"));
			// PPC only; the device receives the push but never sends an ack.
			String dmu = push(SVC, item(pushKey, "", "", "Y", "N", "N"));
			assertTrue(device.read("M00000001").get("body").toString().contains(dmu));
			// The notice row is keyed by the PPC key with an empty PUSH_KEY; status 0 is what this
			// path writes.
			assertTrue(await(() -> "0".equals(first("SELECT NOTI_STATUS FROM MPPS_NOTI_MSG WHERE PPC_PUSH_KEY = ? AND PUSH_KEY = ''", pushKey))));
		}
		// The GCM service logs each send; one line must name this token and contain the expected
		// text for locale 4.
		assertTrue(Files.readAllLines(Paths.get("stubs/target/gcm.log")).stream()
				.anyMatch(line -> line.contains("to=" + token) && line.contains("请重新连接服务器")));
	}

	/** The wake-up scheduler writes wake-up push data and a notice for an old undelivered push. */
	@Test
	public void wakeupSchedulerWritesPushDataAndNotice() throws Exception {
		String pushKey = issueKey("A");
		// PPC only, and no device is connected, so the push stays undelivered.
		String dmu = push(SVC, item(pushKey, "", "", "Y", "N", "N"));
		String token = "gcm-h5-" + UUID.randomUUID();
		// age returns 1 once the status row exists and has been moved back an hour, so the wake-up
		// queries see the push as old.
		assertTrue(await(() -> age(dmu) == 1));
		// The token is saved before the scheduler runs, so the wake-up can name it.
		assertEquals("200", saveTokens("gcm", pushKey, "gcmPushKey", token)[0]);
		assertTrue(await(() -> token.equals(column(pushKey, "GCM_PUSH_KEY"))));
		context().getBean(WakeupMessageScheduler.class).start();

		// The wake-up push data is grouped under TPSE-<push key>-WAKEUP.
		Map<String, Object> data = db.queryForMap("SELECT * FROM MPPS_PUSH_DATA WHERE PUSH_GROUP_KEY = ?", "TPSE-" + pushKey + "-WAKEUP");
		assertEquals("Y", data.get("TO_GCM"));
		assertEquals(token, data.get("GCM_PUSH_KEY"));
		assertTrue(((String) data.get("PAYLOAD")).contains("\"messagetype\":\"alive\""));
		// S is NotiMsgStatus.SENT, and this notice row names the GCM token as its PUSH_KEY.
		assertEquals("S", first("SELECT NOTI_STATUS FROM MPPS_NOTI_MSG WHERE PPC_PUSH_KEY = ? AND PUSH_KEY = ?", pushKey, token));
	}

	/** A device without a token gets one notice of its own and is not picked again at once. */
	@Test
	public void wakeupNoticeWithoutTokenIsKeptPerDevice() throws Exception {
		String pushKey = issueKey("A");
		String dmu = push(SVC, item(pushKey, "", "", "Y", "N", "N"));
		assertTrue(await(() -> age(dmu) == 1));
		WakeupMessageScheduler scheduler = context().getBean(WakeupMessageScheduler.class);
		// Two passes in a row: the second must not count the same device again.
		scheduler.start();
		scheduler.start();
		// Summed over all of the device's notices without a token, NOTI_SEND_CNT gives 1.
		assertEquals(1, db.queryForList("SELECT NOTI_SEND_CNT FROM MPPS_NOTI_MSG WHERE PPC_PUSH_KEY = ? AND PUSH_KEY = ''",
				Integer.class, pushKey).stream().mapToInt(Integer::intValue).sum());
		// Without a token no wake-up push data is written at all.
		assertEquals(0, (int) db.queryForObject("SELECT COUNT(*) FROM MPPS_PUSH_DATA WHERE PUSH_GROUP_KEY = ?", Integer.class,
				"TPSE-" + pushKey + "-WAKEUP"));
	}

	/** A device that logged in with a locale code the server does not know (0) is woken up in the default locale. */
	@Test
	public void wakeupOfADeviceWithAnUnknownLocale() throws Exception {
		String pushKey = issueKey("A");
		try (TestServer.Device device = new TestServer.Device(TAS_PORT)) {
			// Locale 0 is a code the server does not know; the login still succeeds.
			device.send("PPSE", "M00000001", new HashMap<>(Map.of("OS_TYPE", "A")),
					Map.of("serviceId", SVC, "auth", KEY, "pushKey", pushKey, "locale", 0));
			assertEquals(0, device.read("M00000001").get("header").get("status"));
		}
		String dmu = push(SVC, item(pushKey, "", "", "Y", "N", "N"));
		assertTrue(await(() -> age(dmu) == 1));
		context().getBean(WakeupMessageScheduler.class).start();
		// S shows the wake-up was sent despite the unknown locale.
		assertEquals("S", first("SELECT NOTI_STATUS FROM MPPS_NOTI_MSG WHERE PPC_PUSH_KEY = ?", pushKey));
	}

	/** The latest PC version and its download address. */
	@Test
	public void pcVersionCheckGivesLatestVersionAndUrl() throws Exception {
		String version = "9." + System.nanoTime();
		// The version is made unique by nano time and dated a day ahead, so it is newer than rows
		// other tests or runs wrote.
		db.update("INSERT INTO PC_VERSION (VERSION, PATH, REG_DATE) VALUES (?, ?, NOW(3) + INTERVAL 1 DAY)", version, "pc/" + version + ".exe");
		try (TestServer.Device device = new TestServer.Device(TAS_PORT)) {
			// OS type P with an empty body asks for the PC version.
			device.send("PPSE", "M00000002", new HashMap<>(Map.of("OS_TYPE", "P")), Map.of());
			Map<String, Map<String, Object>> answer = device.read("M00000002");
			assertEquals(0, answer.get("header").get("status"));
			assertEquals(version, answer.get("body").get("latestVersion"));
			// The download address is a fixed base with the row's PATH appended.
			assertEquals("http://127.0.0.1:8090/as/pc/" + version + ".exe", answer.get("body").get("downloadUrl"));
		}
	}

	// helpers

	private static RuntimeConfiguration rc() {
		return context().getBean(RuntimeConfiguration.class);
	}

	private static PushServerContext ctx() {
		return context().getBean(PushServerContext.class);
	}

	/** A configuration update on the admin topic. */
	private static void config(Map<String, Object> values) {
		context().getBean("camelTemplate", ProducerTemplate.class)
				.sendBody("topicActivemq:topic:" + System.getProperty("domain") + ".config", new HashMap<>(values));
	}

	private static boolean await(Callable<Boolean> condition) throws Exception {
		// Polls every 200 ms for up to 30 s and checks once more after the deadline, so a
		// condition that turns true at the last moment still passes.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (condition.call()) {
				return true;
			}
		}
		return condition.call();
	}

	private static Object first(String sql, Object... args) {
		List<Object> rows = db.queryForList(sql, Object.class, args);
		// Null when no row matches, which lets callers poll for rows not yet written.
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static String column(String pushKey, String column) {
		// The column name is placed into the SQL text, so only the fixed names the tests use
		// belong here.
		return (String) first("SELECT " + column + " FROM PUSH_KEY_MAP WHERE PRIVATE_PUSH_KEY = ?", pushKey);
	}

	private static int status(String dmu, String type, String table) {
		Object status = first("SELECT PUSH_STATUS FROM " + table + " WHERE DEVICE_MESSAGE_UUID = ? AND PUSH_TYPE = ?", dmu, type);
		// -1 stands for no row yet, a value none of the compared statuses use.
		return status == null ? -1 : (Integer) status;
	}

	/** Attempts that ended with this status, from the status history. */
	private static int attempts(String dmu, String type, int status) {
		// The type picks the column, GCM_PUSH_STATUS or APNS_PUSH_STATUS; each history row counts
		// as one attempt.
		return db.queryForObject("SELECT COUNT(*) FROM PUSH_HISTORY WHERE DEVICE_MESSAGE_UUID = ? AND " + type + "_PUSH_STATUS = ?",
				Integer.class, dmu, status);
	}

	/** Makes the PPC push look an hour old to the wake-up queries; 1 once its row is there. */
	private static int age(String dmu) {
		// The update count is 0 until the PPC status row is written, so await retries until it is
		// 1.
		return db.update("UPDATE PUSH_PROGRESS_STATUS SET REG_DATE = NOW(3) - INTERVAL 1 HOUR WHERE DEVICE_MESSAGE_UUID = ? AND PUSH_TYPE = 'PPC'", dmu);
	}

	private static String refusedApnsToken(int status) {
		// The token is bad, the status digit, 32 hex digits from a random UUID and 28 zeros; for a
		// one-digit status that is 64 characters, like GOOD_APNS.
		return "bad" + status + UUID.randomUUID().toString().replace("-", "") + "0000000000000000000000000000";
	}

	private static String issueKey(String os) throws Exception {
		return issueKey(os, SVC);
	}

	private static String issueKey(String os, String service) throws Exception {
		try (TestServer.Device device = new TestServer.Device(TAS_PORT)) {
			// Locale 2 and a random device uuid give each call a new key for the given OS; the
			// answer status must be 0.
			device.send("PPSE", "M00000005", new HashMap<>(Map.of("OS_TYPE", os)),
					Map.of("serviceId", service, "auth", KEY, "deviceUuid", "h5-" + UUID.randomUUID(), "locale", 2));
			Map<String, Map<String, Object>> answer = device.read("M00000005");
			assertEquals(0, answer.get("header").get("status"));
			return (String) answer.get("body").get("pushKey");
		}
	}

	private static int registerFromDevice(String pushKey, String gcmPushKey) throws Exception {
		try (TestServer.Device device = new TestServer.Device(TAS_PORT)) {
			// An empty APNS token goes with the GCM one; the answer's status is returned as is, 0
			// on success.
			device.send("PPSE", "M00000004", new HashMap<>(Map.of("OS_TYPE", "A")),
					Map.of("serviceId", SVC, "auth", KEY, "pushKey", pushKey, "gcmPushKey", gcmPushKey, "apnsPushKey", ""));
			return (Integer) device.read("M00000004").get("header").get("status");
		}
	}

	private static String[] saveTokens(String path, String pushKey, String field, String token) throws Exception {
		String data = TestServer.JSON.writeValueAsString(List.of(Map.of("privatePushKey", pushKey, field, token)));
		// path is gcm or apns, giving gcm/save or apns/save; the request always goes out for SVC.
		return http("POST", path + "/save", form("service", SVC, "authKey", KEY, "data", data));
	}

	private static Map<String, Object> item(String pushKey, String gcmKey, String apnsKey, String toPpc, String toGcm, String toApns) {
		// One id serves as group key, message uuid and device message uuid.
		String id = "h5-" + UUID.randomUUID();
		Map<String, Object> item = new HashMap<>();
		// Map.of takes at most ten pairs, so the item is built from two maps.
		item.putAll(Map.of("pushReceiver", SVC, "pushGroupKey", id, "messageUuid", id, "deviceMessageUuid", id, "ppcPushKey", pushKey,
				"gcmPushKey", gcmKey, "apnsPushKey", apnsKey, "toPpc", toPpc, "toGcm", toGcm, "toApns", toApns));
		item.putAll(Map.of("payload", "{\"type\":\"news\",\"title\":\"h5\"}", "ppcMode", 0, "ppcBroadcastAction", "h5.action",
				"ppcApplicationName", "h5", "ppcApplicationPackageName", "h5.pkg"));
		return item;
	}

	/** A REST push of these items for the service; the device message uuid of the first. */
	@SafeVarargs
	private static String push(String service, Map<String, Object>... items) throws Exception {
		for (Map<String, Object> item : items) {
			// The receiver is overwritten with the posting service, so items built for SVC can be
			// posted for H5N.
			item.put("pushReceiver", service);
		}
		String data = TestServer.JSON.writeValueAsString(List.of(items));
		// Any status other than 200 fails the test here.
		assertEquals("200", http("POST", "push/service", form("service", service, "authKey", KEY, "tionPush", "Y", "data", data))[0]);
		return (String) items[0].get("deviceMessageUuid");
	}

	private static PushItem queued(String gcmKey, String apnsKey) {
		PushItem item = new PushItem();
		String id = "h5-queue-" + UUID.randomUUID();
		// Always H5Q, the service whose retry counts the queue test raises and lowers.
		item.setPushReceiver("H5Q");
		item.setMessageUuid(id);
		item.setDeviceMessageUuid(id);
		item.setGcmPushKey(gcmKey);
		item.setApnsPushKey(apnsKey);
		item.setPayload("{\"type\":\"news\"}");
		return item;
	}

	private static String form(String... pairs) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// Values are URL-encoded and names are not; an odd number of arguments makes pairs[i +
			// 1] run past the end.
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return form.toString();
	}
}
