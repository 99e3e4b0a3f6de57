/*
 * Drives the running test server through its admin topics as a console would, and checks each
 * effect by polling. It covers the monitor's periodic serverInfo broadcast. It covers a config map
 * that changes values and triggers a keystore reload from the database. It covers auth messages
 * that add, change and remove a licensed service.
 */
package com.telvetia.pushserver;

import static com.telvetia.pushserver.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.auth.encode.AuthValues;
import com.telvetia.pushserver.core.config.RuntimeConfiguration;
import com.telvetia.pushserver.core.monitor.PushServerInfo;

import org.apache.camel.CamelContext;
import org.apache.camel.ConsumerTemplate;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The serverInfo broadcast and the admin topics config and auth, as an admin console uses them. */
public class AdminTopicsTest {
	private final ClassPathXmlApplicationContext ctx = TestServer.context();
	/**
	 * Every admin topic is the domain plus a suffix, so the prefix ends with a dot, as in
	 * <domain>.config.
	 */
	private final String topic = "topicActivemq:topic:" + System.getProperty("domain") + ".";
	private final ProducerTemplate template = ctx.getBean("camelTemplate", ProducerTemplate.class);

	@Test
	public void monitorBroadcastsServerInfo() throws Exception {
		ConsumerTemplate consumer = ctx.getBean("pushContext", CamelContext.class).createConsumerTemplate();
		// The consumer blocks up to 15 s and returns null on timeout, leaving a margin over the
		// monitor's interval.
		Exchange info = consumer.receive(topic + "serverInfo", 15000);
		assertNotNull("a broadcast within the monitor's 10 s", info);
		assertEquals(System.getProperty("tas.name"), info.getIn().getHeader("systemId"));
		assertTrue(info.getIn().getBody() instanceof PushServerInfo);
	}

	@Test
	public void configUpdateChangesValuesAndReloadsKeystore() throws Exception {
		RuntimeConfiguration config = ctx.getBean(RuntimeConfiguration.class);
		// The nano-time suffix makes the password unique per run, so the later wait cannot pass on
		// a value read in an earlier run.
		String password = "pw" + System.nanoTime();
		Map<String, Object> values = new HashMap<>();
		values.put("adminks.pse.keepAliveInterval", 45);
		template.sendBody(topic + "config", values);
		// Config keys are read back under the names they were sent with; waitFor polls until the
		// value equals 45 or 5 s pass.
		assertTrue(waitFor(5000, () -> Integer.valueOf(45).equals(config.getValue("adminks.pse.keepAliveInterval", Integer.class))));
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/pushserver?user=push&password=push")) {
			PreparedStatement insert = db.prepareStatement("INSERT INTO PUSH_SERVICE_CONF (PUSH_RECEIVER, APNS_KEY_STORE_PASSWORD) VALUES ('ADMINKS', ?)");
			insert.setString(1, password);
			insert.executeUpdate();
			try {
				// The message names only the receiver. The server reads that row again, and the
				// password shows up under the receiver in lower case as the key prefix.
				template.sendBody(topic + "config", Map.of("apns.keyStore.data.change", "ADMINKS"));
				assertTrue("keystore read again", waitFor(5000, () -> password.equals(config.getValue("adminks.apns.keyStore.password", String.class))));
			} finally {
				// The row is removed in finally, so a failed assertion leaves no ADMINKS row
				// behind for the next run's insert.
				db.createStatement().executeUpdate("DELETE FROM PUSH_SERVICE_CONF WHERE PUSH_RECEIVER = 'ADMINKS'");
			}
		}
	}

	@Test
	public void licenceUpdateAddsChangesAndRemovesAService() throws Exception {
		Authentication auth = ctx.getBean(Authentication.class);
		template.sendBody(topic + "auth", new AuthValues(null, "ADMINLIC", "k", "k", "10", "100", "99991231"));
		assertTrue("added", waitFor(5000, () -> auth.getAuthValues("ADMINLIC") != null));
		AuthValues added = auth.getAuthValues("ADMINLIC");
		template.sendBody(topic + "auth", new AuthValues(null, "ADMINLIC", "k", "k", "10", "200", "99991231"));
		// The check reads the object fetched before the update, so it passes only if the server
		// changes the existing AuthValues in place instead of replacing it.
		assertTrue("changed in place", waitFor(5000, () -> added.getSendingCntPerMin() == 200));
		AuthValues deleted = new AuthValues(null, "ADMINLIC", "k", "k", "10", "200", "99991231");
		// The deleted flag on an otherwise identical value is what removes the service.
		deleted.setDeleted(true);
		template.sendBody(topic + "auth", deleted);
		assertTrue("removed", waitFor(5000, () -> auth.getAuthValues("ADMINLIC") == null));
	}
}
