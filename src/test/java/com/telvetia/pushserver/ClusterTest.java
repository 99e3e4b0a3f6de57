/*
 * Runs a second server, B, in a child JVM against the test server's embedded broker, and checks in
 * name order what the two servers do together. The tests cover heartbeats, where a login is
 * recorded, delegated and held pushes, the shared per-minute send count, and stopping peers. They
 * also cover failed answers to a held-push request and a forced stop. Class setup starts B and
 * licenses service TEST on both servers. Static fields carry the shared state, and a held push
 * read early during a login waits in early for the next pushed call.
 */
package com.telvetia.pushserver;

import static com.telvetia.pushserver.TestServer.JSON;
import static com.telvetia.pushserver.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.telvetia.pushserver.TestServer.Device;
import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.auth.encode.AuthValues;
import com.telvetia.pushserver.core.cache.CacheType;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.cluster.ServerHeartbeat;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.management.session.SessionManagement;
import com.telvetia.pushserver.db.DatabaseMediator;
import com.telvetia.pushserver.db.queue.PushKeyItem;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.camel.ProducerTemplate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Two servers on one broker: the test server (A) and a second one (B) in its own JVM, reached
 * through a TCP connector on the test server's embedded broker. The last test stops B; B's output
 * is kept in target/cluster-b.log.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterTest {
	/**
	 * Auth key of service TEST on both servers; issueKey, login and push all send it.
	 */
	private static final String KEY = "cluster-key";
	private static ClassPathXmlApplicationContext a;
	private static PushServerContext ctx;
	private static ProducerTemplate template;
	/**
	 * aInfo and bInfo are host:port server infos that name each server's queues, as in
	 * <domain>.ps-<info>-pushKey; bRest is B's REST base address ending in a slash.
	 */
	private static String domain, aInfo, bName, bInfo, bRest;
	private static int bPort;
	private static Process b;
	/**
	 * The reader thread appends while tests stream the list, and a copy-on-write list lets both
	 * happen without concurrent-modification errors.
	 */
	private static final List<String> bLog = new CopyOnWriteArrayList<>();
	private static BrokerService broker;
	private static TransportConnector connector;

	@BeforeClass
	public static void startSecondServer() throws Exception {
		a = TestServer.context();
		ctx = a.getBean(PushServerContext.class);
		template = a.getBean("camelTemplate", ProducerTemplate.class);
		domain = System.getProperty("domain");
		aInfo = ctx.getServerInfo();
		// The first broker registered in this JVM is the one the test server's context started.
		broker = BrokerRegistry.getInstance().findFirst();
		// Port 0 lets the OS choose; getConnectUri then gives B the actual address.
		connector = broker.startTransportConnector(broker.addConnector("tcp://127.0.0.1:0"));
		// B's system id is A's plus B; A later looks up B's heartbeat and licence entries under
		// this name.
		bName = ctx.getSystemId() + "B";
		bPort = freePort();
		bInfo = "127.0.0.1:" + bPort;
		bRest = "http://127.0.0.1:" + freePort() + "/";
		// The child runs PushServerMain on this JVM's class path, so it loads the same context
		// file, with tas.name, ports, REST address, domain and broker URL overridden.
		b = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"-Dtas.name=" + bName, "-Dtas.port=" + bPort, "-Drest.address=" + bRest, "-Ddomain=" + domain,
				"-Dactivemq.url=" + connector.getConnectUri(), "com.telvetia.pushserver.PushServerMain").redirectErrorStream(true).start();
		BufferedReader log = new BufferedReader(new InputStreamReader(b.getInputStream()));
		// Draining the merged output keeps the child from blocking on a full pipe, and it gives
		// the tests B's log lines to search.
		new Thread(() -> log.lines().forEach(bLog::add)).start();
		// The log line signals that B finished initialising; up to 120 s are allowed for the
		// second JVM to start.
		assertTrue("B started", waitFor(120000, () -> bLog.stream().anyMatch(l -> l.contains("PushServerInitProcessConfiguration has completed"))));
		// both servers behind the licence check: the admin licence update reaches A and, once it listens, B
		TestServer.license("TEST", KEY);
		// The licence is sent again on every poll because B may not be listening on the auth topic
		// yet; the loop ends once B issues a push key for TEST.
		assertTrue("B licensed", waitFor(60000, () -> {
			template.sendBody("topicActivemq:topic:" + domain + ".auth", new AuthValues(null, "TEST", KEY, KEY, "1000", "100000", "99991231"));
			try (Device device = new Device(bPort)) {
				return issueKey(device, "cluster-licence") != null;
			} catch (java.net.ConnectException e) {
				// A refused connection means B's device port is not open yet, which counts as not
				// ready rather than failing setup.
				return false;
			}
		}));
	}

	@AfterClass
	public static void stopSecondServer() throws Exception {
		// A forced destroy also covers B having exited already in t9, and waitFor makes sure B is
		// gone before its log is written.
		b.destroyForcibly().waitFor();
		java.nio.file.Files.write(java.nio.file.Path.of("target/cluster-b.log"), bLog);
		// Removes the TCP connector so the embedded broker is left as it was for other test
		// classes.
		broker.removeConnector(connector);
	}

	@Test
	public void t1HeartbeatsMakeBothServersClustered() throws Exception {
		assertTrue("A sees B beat", waitFor(15000, () -> ctx.isClustered() && ctx.getHeartbeat(bName) != null && ctx.getHeartbeat(bName).isActive()));
		// A also indexes B's heartbeat by its host:port server info.
		assertEquals(bInfo, ctx.getHeartbeatByServerInfo(bInfo).getServerInfo());
		// B's state is visible only through its log, so its cluster mode is read from there.
		assertTrue("B clustered", waitFor(15000, () -> bLog.stream().anyMatch(l -> l.contains("Push Server Cluster Mode : true"))));
	}

	@Test
	public void t2LoginOnBReachesPushKeyMapOfA() throws Exception {
		try (Device device = new Device(bPort)) {
			// The device is connected to B, so the key is both issued and logged in on B.
			String pushKey = login(device, issueKey(device, "cluster-login"));
			PushCache cache = a.getBean(PushCache.class);
			assertTrue(waitFor(10000, () -> cache.get(CacheType.PUSH_KEY_CACHE, pushKey) != null));
			// A's cache entry for the key names B's server info, the server the device is
			// connected to.
			assertEquals(bInfo, ((PushKeyItem) cache.get(CacheType.PUSH_KEY_CACHE, pushKey)).getServerInfo());
		}
	}

	@Test
	public void t3RestPushOnAIsDelegatedToBAndDelivered() throws Exception {
		// Delegation needs A to see B as a cluster member, so the test waits for that first.
		assertTrue(waitFor(15000, () -> ctx.isClustered()));
		try (Device device = new Device(bPort)) {
			String pushKey = login(device, issueKey(device, "cluster-delegate"));
			PushCache cache = a.getBean(PushCache.class);
			assertTrue(waitFor(10000, () -> cache.get(CacheType.PUSH_KEY_CACHE, pushKey) != null));
			String uuid = push(TestServer.REST, "TEST", pushKey, 1)[0];
			// Posting to A's REST address for a device on B marks A's copy of the item as
			// delegated, and the device on B then receives it.
			assertTrue("delegated", ((PushItem) cache.get(CacheType.PUSH_ITEM_CACHE, uuid)).isDelegated());
			assertEquals(uuid, pushed(device));
		}
	}

	@Test
	public void t4HeldMessagesOfBComeOverItsPushKeyAndPersistentQueues() throws Exception {
		String pushKey;
		try (Device device = new Device(bPort)) {
			// Issuing a key without logging in leaves no session, so the push posted to B next is
			// held there.
			pushKey = issueKey(device, "cluster-held");
		}
		String uuid = push(bRest, "TEST", pushKey, 1)[0];
		// B holds the push for the device it can't find; A finds it in the database once B wrote it
		PushCache cache = a.getBean(PushCache.class);
		DatabaseMediator db = a.getBean(DatabaseMediator.class);
		// Both conditions must hold before A can pick the push up at login.
		assertTrue(waitFor(10000, () -> cache.checkPushKeyRegistered("TEST", pushKey)
				&& !db.getPpcItemListNotYetMovedToOtherServerByPushKey(ctx.getSystemRegisterId(), pushKey, 7).isEmpty()));
		try (Device device = new Device(TestServer.TAS_PORT)) {
			login(device, pushKey);
			// the login on A brings the push over the database; acknowledged there, B still holds it
			assertEquals(uuid, pushed(device));
			// The ack removes the item from A's cache, which the next wait checks.
			ack(device, uuid);
			assertTrue(waitFor(10000, () -> !cache.existPushItem(uuid)));
			// nothing in the program sends this request: the test asks B as a server would
			template.sendBodyAndHeader("activemq:queue:" + domain + ".ps-" + bInfo + "-pushKey",
					"activemq:queue:" + domain + ".ps-" + aInfo + "-persistent", "pushKey", pushKey);
			// The request body above is the reply address, A's persistent queue, and its pushKey
			// header names the device. B never saw the ack on A, so it sends the push again and
			// the device receives it a second time.
			assertEquals(uuid, pushed(device));
		}
	}

	@Test
	public void t5SendsOfBCountInTheCapacityCheckOfA() throws Exception {
		Authentication auth = a.getBean(Authentication.class);
		// Device count 1000 and a limit of 4 sends per minute, in the field order of a licence
		// record.
		template.sendBody("topicActivemq:topic:" + domain + ".auth", new AuthValues(null, "CLUSTERCAP", KEY, KEY, "1000", "4", "99991231"));
		assertTrue(waitFor(5000, () -> auth.getAuthValues("CLUSTERCAP") != null));
		// The key no-device is registered nowhere, yet the sends still count toward the service's
		// total.
		push(TestServer.REST, "CLUSTERCAP", "no-device", 1);
		push(bRest, "CLUSTERCAP", "no-device", 3);
		// ofB returns null until B's first licence broadcast reaches A; the wait ends when A holds
		// B's count of 3.
		assertTrue("B's licence list reaches A", waitFor(15000, () -> ofB(auth, "CLUSTERCAP") != null && ofB(auth, "CLUSTERCAP").getSentCntPerMin() == 3));
		// as the monitor does: 1 sent here and 3 on B
		assertEquals(4L, (long) auth.getAuthStatusByServiceName().get("CLUSTERCAP").get("SENT_MESSAGES_PER_MIN"));
		// With 1 + 3 = 4 sends the limit of 4 is reached, so even a push of an empty list on A is
		// refused with 401.
		assertEquals("401", TestServer.http("POST", "push/service", "service=CLUSTERCAP&authKey=" + KEY + "&tionPush=Y&data=[]")[0]);
	}

	/** A peer that beats with its stopping flag set is no longer taken as active. */
	@Test
	public void t6StoppingPeerIsInactive() throws Exception {
		// A unique name per run keeps this peer from matching one left by an earlier run.
		String peer = bName + "-stopping-" + System.nanoTime();
		ServerHeartbeat beat = new ServerHeartbeat(peer, "127.0.0.1:1", System.currentTimeMillis());
		beat.setStopping(true);
		template.sendBodyAndHeader("topicActivemq:topic:" + domain + ".heartbeat", beat, "systemId", peer);
		assertTrue(waitFor(5000, () -> ctx.getHeartbeat(peer) != null));
		// 2 s is well under the 5 s of missed beats that t9 waits for, so the inactivity here
		// comes from the stopping flag, not from silence.
		assertTrue("inactive at once", waitFor(2000, () -> !ctx.getHeartbeat(peer).isActive()));
	}

	/** Pushes asked for at an address that takes no sends are retried there and end as failed. */
	@Test
	public void t7FailedAnswerToAPersistentRequestIsRetriedAtItsAddress() throws Exception {
		String pushKey;
		try (Device device = new Device(TestServer.TAS_PORT)) {
			// The key is issued on A and the device disconnects without a login, so A holds the
			// next push for that key.
			pushKey = issueKey(device, "cluster-unanswered");
		}
		String uuid = push(TestServer.REST, "TEST", pushKey, 1)[0];
		PushCache cache = a.getBean(PushCache.class);
		// Waiting for the box entry makes sure the push is held before the request asks for it.
		assertTrue(waitFor(10000, () -> cache.get(CacheType.PUSH_ITEM_BOX_CACHE, pushKey) != null));
		// The reply address is a Camel class endpoint naming a method java.lang.Object does not
		// have, so every send of the answer fails.
		template.sendBodyAndHeader("activemq:queue:" + domain + ".ps-" + aInfo + "-pushKey", "class:java.lang.Object?method=none", "pushKey", pushKey);
		// Once the sends to that address have failed, the PPC status of the held push ends as
		// ETC_EXCEPTION.
		assertTrue(waitFor(10000, () -> ((PushItem) cache.get(CacheType.PUSH_ITEM_CACHE, uuid)).getPpcPushStatus() == PushStatus.ETC_EXCEPTION.getCode()));
	}

	@Test
	public void t9ForcedStopOfBLeavesAUpAndAMarksBInactive() throws Exception {
		try (Device device = new Device(TestServer.TAS_PORT)) {
			// The device is logged in on A, so A is the server that must clear the pending request
			// when B goes.
			String pushKey = login(device, issueKey(device, "cluster-persistent"));
			SessionManagement sessions = a.getBean(SessionManagement.class);
			// as if this device's held messages had been asked of B
			sessions.setRequestPersistent(pushKey, bInfo);
			Map<String, Object> stop = new HashMap<>();
			stop.put("serverInfo", bInfo);
			stop.put("stop", true);
			stop.put("option", "forcibly");
			// The stop message goes to a topic both servers read; serverInfo selects B, and
			// forcibly is the option passed.
			template.sendBody("topicActivemq:topic:" + domain + ".stop", stop);
			assertTrue("B exits", b.waitFor(30, TimeUnit.SECONDS));
			// Exit code 0 shows that B ended through its own stop handling; nothing in this test
			// kills it.
			assertEquals(0, b.exitValue());
			assertFalse("A ignores a stop for B", ctx.isServerStopping());
			// A is no longer clustered once B is inactive, since the only other peer, the one from
			// t6, is already inactive.
			assertTrue("B inactive after 5 s without beats", waitFor(15000, () -> !ctx.getHeartbeat(bName).isActive() && !ctx.isClustered()));
			assertTrue("requests to B cleared", waitFor(10000, () -> !sessions.isRequestPersistent(pushKey)));
		}
	}

	/** B's entry as A holds it from B's licence broadcast; null before there is one. */
	private static AuthValues ofB(Authentication auth, String service) {
		try {
			return auth.getAuthValues(bName, service);
		} catch (NullPointerException e) {
			return null;
		}
	}

	private static String issueKey(Device device, String uuid) throws Exception {
		Map<String, Object> body = new HashMap<>();
		body.put("serviceId", "TEST");
		body.put("auth", KEY);
		// The nano-time suffix gives each call a new device uuid, so calls never reuse a device.
		body.put("deviceUuid", uuid + "-" + System.nanoTime());
		body.put("locale", 1);
		// M00000005 on PPSE asks for a push key; the Android OS type makes the key end in A.
		device.send("PPSE", "M00000005", new HashMap<>(Map.of("OS_TYPE", "A")), body);
		// Null if the answer has no pushKey, which the setup loop counts as not ready.
		return (String) device.read("M00000005").get("body").get("pushKey");
	}

	private static String login(Device device, String pushKey) throws Exception {
		Map<String, Object> body = new HashMap<>();
		body.put("serviceId", "TEST");
		body.put("auth", KEY);
		body.put("pushKey", pushKey);
		body.put("locale", 1);
		device.send("PPSE", "M00000001", new HashMap<>(), body);
		Map<String, Map<String, Object>> reply = device.read("M00000001");
		// A held push can arrive on the connection before the login's own answer; it is kept in
		// early so that pushed still returns it.
		if ("PFAP".equals(reply.get("header").get("APPLICATION_ID"))) {
			early = reply;
			reply = device.read("M00000001");
		}
		// Status 0 is the success code of the login answer.
		assertEquals(0, reply.get("header").get("status"));
		return pushKey;
	}

	/** A held push that came before the login's answer. */
	private static Map<String, Map<String, Object>> early;

	/** The device message uuid of the next server push. */
	@SuppressWarnings("unchecked")
	private static String pushed(Device device) throws Exception {
		// A stashed early push is used first and then cleared, so each push is returned once.
		Map<String, Map<String, Object>> push = early != null ? early : device.read("M00000001");
		early = null;
		assertEquals("PFAP", push.get("header").get("APPLICATION_ID"));
		// Only the first item of the list is read; the tests expect one push at a time.
		return (String) ((List<Map<String, Object>>) push.get("body").get("pushItemList")).get(0).get("deviceMessageUuid");
	}

	private static void ack(Device device, String uuid) throws Exception {
		// Acknowledges delivery over PPC with status 0, which lets the server drop its copy of the
		// item.
		device.send("PFAP", "M00000002", new HashMap<>(),
				Map.of("pushItemResultList", List.of(Map.of("type", "PPC", "deviceMessageUuid", uuid, "status", 0))));
	}

	/** Posts n pushes to rservice of the server at rest; their device message uuids. */
	private static String[] push(String rest, String service, String pushKey, int n) throws Exception {
		String item = JSON.writeValueAsString(Map.of("pushReceiver", service, "ppcPushKey", pushKey, "toPpc", "Y", "toGcm", "N", "toApns", "N",
				"payload", "{\"type\":\"t\",\"messageData\":\"m\"}", "ppcBroadcastAction", "a", "ppcApplicationName", "n",
				"ppcApplicationPackageName", "p", "ppcMode", 0));
		// nCopies repeats the same JSON object, so n = 3 gives [item,item,item].
		String data = "[" + String.join(",", java.util.Collections.nCopies(n, item)) + "]";
		HttpURLConnection con = (HttpURLConnection) new URL(rest + "push/rservice").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = con.getOutputStream()) {
			// Only data is URL-encoded; service and KEY are sent as they are.
			out.write(("service=" + service + "&authKey=" + KEY + "&data=" + URLEncoder.encode(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, con.getResponseCode());
		// The answer is a JSON list with one deviceMessageId per pushed item.
		List<Map<String, String>> ids = JSON.readValue(con.getInputStream(), List.class);
		return ids.stream().map(m -> m.get("deviceMessageId")).toArray(String[]::new);
	}

	private static int freePort() throws Exception {
		// Binding port 0 and closing the socket yields a port the OS just handed out, free at that
		// moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
