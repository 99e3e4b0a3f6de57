/*
 * Runs the real start path end to end: an in-memory, non-persistent ActiveMQ broker on a TCP port
 * is started here, and the server is launched in a child JVM. Its system properties set the TAS
 * name and port, the REST address, the domain and that broker's URL. The test blocks on the
 * child's merged log output until initialisation completes. It then probes REST, a device login on
 * the TAS port and heartbeats on the domain's heartbeat topic. Finally it stops the child with a
 * message on the domain's stop topic and reads the row the server leaves in the database. The
 * finally block kills the child and stops the broker whatever failed.
 */
package com.telvetia.pushserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * Starts the server in its own JVM, as its start command does, and checks its first answers and
 * its stop on the admin topic.
 */
public class PushServerStartTest {

	@Test
	public void startsAnswersAndStopsGracefully() throws Exception {
		// The broker runs in this JVM and listens on TCP so that both the test and the child
		// process reach it; with no persistence and no JMX it leaves no store on disk and opens no
		// management port.
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:61627");
		broker.start();
		// The child gets this JVM's own java binary and classpath; stderr is merged into stdout so
		// one reader sees every log line.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dtas.name=START01", "-Dtas.port=19100",
				"-Drest.address=http://127.0.0.1:18180/", "-Ddomain=start", "-Dactivemq.url=tcp://127.0.0.1:61627",
				"com.telvetia.pushserver.PushServerMain").redirectErrorStream(true).start();
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String line;
			// A null line means the child closed its output, usually by exiting, before the
			// completion line appeared; the assert below then fails.
			while ((line = log.readLine()) != null && !line.contains("PushServerInitProcessConfiguration has completed")) {
			}
			assertTrue("server started", line != null);
			// The rest of the output is drained in the background, or the child could block once
			// its pipe buffer fills.
			new Thread(() -> log.lines().forEach(l -> { })).start();

			javax.jms.Connection jms = new ActiveMQConnectionFactory("tcp://127.0.0.1:61627").createConnection();
			jms.start();
			Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The topic name is the -Ddomain value plus ".heartbeat"; the consumer exists before
			// the waits below, since a plain topic subscriber gets only messages sent after it
			// subscribes.
			MessageConsumer heartbeats = session.createConsumer(session.createTopic("start.heartbeat"));

			String test = null;
			// The REST listener may open after the log line: up to 60 tries 500 ms apart, about 30
			// s. Only a refused connection is retried; if every try fails, test stays null and the
			// assert fails.
			for (int i = 0; i < 60 && test == null; i++) {
				try {
					test = get("http://127.0.0.1:18180/push/test");
				} catch (java.net.ConnectException e) {
					Thread.sleep(500);
				}
			}
			assertEquals("200", test);
			assertEquals("401", post("http://127.0.0.1:18180/push/service", "service=TEST&authKey=x&data=[]"));

			// Port 19100 is the -Dtas.port given to the child; the header is wrapped in a HashMap
			// because send puts into it and a Map.of map throws on put.
			try (TestServer.Device device = new TestServer.Device(19100)) {
				Map<String, Object> body = new HashMap<>();
				body.put("serviceId", "TEST");
				body.put("auth", "wrong");
				body.put("deviceUuid", "device-start");
				body.put("locale", 1);
				device.send("PPSE", "M00000005", new HashMap<>(Map.of("OS_TYPE", "A")), body);
				assertEquals(1000, device.read("M00000005").get("header").get("status"));
			}

			List<Long> beats = new ArrayList<>();
			// Each receive waits at most 3 s, and a null fails the test at once.
			while (beats.size() < 3) {
				assertTrue("heartbeat", heartbeats.receive(3000) != null);
				beats.add(System.currentTimeMillis());
			}
			// Three arrival times spanning under 3.5 s, e.g. 0, 1000 and 2000 ms gives 2000.
			assertTrue("beats a second apart", beats.get(2) - beats.get(0) < 3500);

			MapMessage stop = session.createMapMessage();
			// The host and port are the child's TAS address as passed on its command line.
			stop.setString("serverInfo", "127.0.0.1:19100");
			stop.setBoolean("stop", true);
			stop.setString("option", "gracefully");
			session.createProducer(session.createTopic("start.stop")).send(stop);
			jms.close();
			// waitFor returns false if the child still runs after 60 s; only then is exitValue
			// safe to call.
			assertTrue("server exits", server.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());
			// START01 is the -Dtas.name given to the child; the stop must have left status 30 in
			// its row.
			try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/pushserver?user=push&password=push");
					ResultSet row = db.createStatement().executeQuery("SELECT STATUS FROM PUSH_SERVER_INFO WHERE SYSTEM_ID='START01'")) {
				assertTrue(row.next());
				assertEquals(30, row.getInt(1));
			}
		} finally {
			// Harmless on a process that has already exited; after a failed assert it kills the
			// child so it does not outlive the test.
			server.destroyForcibly();
			broker.stop();
		}
	}

	/**
	 * getResponseCode sends the request; a port not yet listening throws ConnectException, which
	 * the polling loop catches.
	 */
	private static String get(String url) throws Exception {
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		return String.valueOf(con.getResponseCode());
	}

	/**
	 * The form is written in the platform default charset; getResponseCode then completes the
	 * request.
	 */
	private static String post(String url, String form) throws Exception {
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.getOutputStream().write(form.getBytes());
		return String.valueOf(con.getResponseCode());
	}
}
