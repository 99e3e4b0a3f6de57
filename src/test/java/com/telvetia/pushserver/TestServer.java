/*
 * Builds one Spring context per JVM, lazily, by running PushServerMain.start after filling in any
 * system properties not already set. Every helper that touches beans (license, query, update) goes
 * through context(), so the first such call starts the server. http and Device reach the same
 * server from outside, over the REST address and the TAS socket. TAS_PORT and REST read their
 * properties at class load, before context() writes defaults, so a -D given to the JVM wins in
 * both places and the defaults agree with the constants.
 */
package com.telvetia.pushserver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.auth.encode.AuthValues;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The push server of the tests, started once per test JVM from its start class, against the
 * MariaDB of bin/services.sh and an embedded ActiveMQ broker. Also a REST and a device client.
 */
public class TestServer {
	/**
	 * Read once at class load, so a property set later does not change these constants.
	 */
	public static final int TAS_PORT = Integer.getInteger("tas.port", 19000);
	public static final String REST = System.getProperty("rest.address", "http://127.0.0.1:18080/");
	public static final ObjectMapper JSON = new ObjectMapper();
	private static ClassPathXmlApplicationContext ctx;

	/**
	 * Synchronized so tests running on several threads start only one server; the vm: URL starts
	 * an embedded, non-persistent broker inside this JVM.
	 */
	public static synchronized ClassPathXmlApplicationContext context() {
		if (ctx == null) {
			setDefault("tas.name", "TEST01");
			setDefault("tas.port", String.valueOf(TAS_PORT));
			setDefault("rest.address", REST);
			setDefault("domain", "test");
			setDefault("activemq.url", "vm://test?broker.persistent=false&broker.useJmx=false");
			ctx = PushServerMain.start();
		}
		return ctx;
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	/**
	 * Puts a service behind the licence check through Authentication's own methods, as an admin
	 * licence update does, and has the monitor's sums made.
	 */
	public static void license(String service, String authKey) {
		// Following AuthValuesTest, the fifth and sixth values act as the connected-device limit
		// and the per-minute sending limit, here 1000 and 100000.
		Authentication auth = context().getBean(Authentication.class);
		auth.updateAuthValues(service, new AuthValues(null, service, authKey, authKey, "1000", "100000", "99991231"));
		auth.getAuthStatusByServiceName();
	}

	/** The first column of each row the query gives, as strings, on the server's own data source. */
	public static List<String> query(String sql, Object... args) throws Exception {
		// Arguments are bound 1-based in order. Only the first column of each row is kept, read
		// with getString, so SQL NULL gives null; no rows gives an empty list. Each call borrows
		// its own connection from the dataSource bean and closes it.
		List<String> rows = new ArrayList<>();
		try (java.sql.Connection con = context().getBean("dataSource", DataSource.class).getConnection();
				java.sql.PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			try (java.sql.ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					rows.add(rs.getString(1));
				}
			}
		}
		return rows;
	}

	/** Runs an insert, update or delete on the server's own data source. */
	public static int update(String sql, Object... args) throws Exception {
		// Returns the count of affected rows; arguments are bound as in query.
		try (java.sql.Connection con = context().getBean("dataSource", DataSource.class).getConnection();
				java.sql.PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			return st.executeUpdate();
		}
	}

	/** Waits up to ms for the condition; its last answer. */
	public static boolean waitFor(long ms, Callable<Boolean> condition) throws Exception {
		// The condition is called first, so one already true returns without sleeping. Checks are
		// 200 ms apart, and the deadline is tested only after a false answer: with ms 500, checks
		// come near 0, 200, 400 and 600 ms before false is returned. An exception from the
		// condition propagates.
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(200);
		}
		return true;
	}

	/** Status and body of a REST call; form is sent as an HTML form when not null. */
	public static String[] http(String method, String path, String form) throws Exception {
		// REST ends in a slash by default, so path is given without a leading one.
		HttpURLConnection con = (HttpURLConnection) new URL(REST + path).openConnection();
		con.setRequestMethod(method);
		if (form != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		// HttpURLConnection throws from getInputStream on a status of 400 or more, so the error
		// stream is read instead; it can be null when there is no body, which gives an empty
		// string.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
	}

	/** A device on the TAS port: one JSON object a line. */
	public static class Device implements AutoCloseable {
		private final Socket socket;
		private final BufferedReader in;

		public Device(int port) throws Exception {
			socket = new Socket("127.0.0.1", port);
			// A 20 s read timeout makes read throw SocketTimeoutException instead of hanging when
			// no reply comes.
			socket.setSoTimeout(20000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		}

		/**
		 * The caller's header map is changed in place, so it must be mutable; each message is one
		 * JSON line ended by a newline.
		 */
		public void send(String applicationId, String messageId, Map<String, Object> header, Map<String, Object> body) throws Exception {
			header.put("APPLICATION_ID", applicationId);
			header.put("MESSAGE_ID", messageId);
			String line = JSON.writeValueAsString(Map.of("header", header, "body", body)) + "\n";
			socket.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
		}

		/** The next line with this message id; other lines are skipped. */
		@SuppressWarnings("unchecked")
		public Map<String, Map<String, Object>> read(String messageId) throws Exception {
			// Lines with other message ids are consumed and lost to later reads; null means the
			// server closed the socket, and a line that is not JSON throws.
			while (true) {
				String line = in.readLine();
				if (line == null) {
					return null;
				}
				Map<String, Map<String, Object>> message = JSON.readValue(line, Map.class);
				if (messageId.equals(message.get("header").get("MESSAGE_ID"))) {
					return message;
				}
			}
		}

		@Override
		public void close() throws Exception {
			// Closing the socket also closes the streams that the reader wraps.
			socket.close();
		}
	}
}
