// Stand-in for Google's GCM HTTP server (https://gcm-http.googleapis.com/gcm/send) for local runs
// and tests. Accepts the JSON POST of gcm-server's Sender, logs each message and answers in GCM's
// JSON form, one result per registration id. Errors: no "key=..." Authorization header gives 401;
// a registration id starting with "bad" gets InvalidRegistration, "unregistered" NotRegistered,
// "unavailable" Unavailable.
// Usage: java GcmStandIn.java <keystore.p12> <password> [port, default 443]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GcmStandIn {
    private static final Map<String, String> ERRORS = Map.of(
            "bad", "InvalidRegistration", "unregistered", "NotRegistered", "unavailable", "Unavailable");
    private static final Pattern TO = Pattern.compile("\"to\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern REGISTRATION_IDS = Pattern.compile("\"registration_ids\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final AtomicLong MESSAGE_IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    public static void main(String[] args) throws Exception {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[0], args[1])));
        server.createContext("/gcm/send", GcmStandIn::send);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("GCM stand-in listening on 127.0.0.1:" + port);
    }

    static SSLContext sslContext(String keyStoreFile, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void send(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "text/plain", "Method Not Allowed");
            return;
        }
        // Any non-empty value after "key=" is accepted here, unlike GCM, which answers 401 for a
        // key it does not recognise.
        if (auth == null || !auth.startsWith("key=") || auth.length() == 4) {
            log("401 (no key=... Authorization) body=" + body);
            answer(exchange, 401, "text/html", "<HTML><HEAD><TITLE>Unauthorized</TITLE></HEAD><BODY><H1>Unauthorized</H1></BODY></HTML>");
            return;
        }

        List<String> registrationIds = new ArrayList<>();
        // Ids are found by regex rather than by parsing JSON, so a body that is not valid JSON can
        // still succeed here, unlike GCM, which answers 400 for a body it cannot parse.
        Matcher to = TO.matcher(body);
        if (to.find()) {
            registrationIds.add(to.group(1));
        }
        Matcher ids = REGISTRATION_IDS.matcher(body);
        if (ids.find()) {
            for (Matcher id = QUOTED.matcher(ids.group(1)); id.find(); ) {
                registrationIds.add(id.group(1));
            }
        }
        if (registrationIds.isEmpty()) {
            log("400 (no \"to\" or \"registration_ids\") body=" + body);
            answer(exchange, 400, "text/plain", "Missing \"to\" or \"registration_ids\" field");
            return;
        }

        int success = 0;
        StringBuilder results = new StringBuilder();
        for (String registrationId : registrationIds) {
            String error = ERRORS.entrySet().stream().filter(e -> registrationId.startsWith(e.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            String result = error == null
                    ? "{\"message_id\":\"0:" + MESSAGE_IDS.incrementAndGet() + "\"}"
                    : "{\"error\":\"" + error + "\"}";
            success += error == null ? 1 : 0;
            results.append(results.length() == 0 ? "" : ",").append(result);
            log("to=" + registrationId + " result=" + result + " message=" + body);
        }
        // canonical_ids is always 0 and no result carries a registration_id, unlike GCM, which
        // reports a newer id for a device it knows under one.
        answer(exchange, 200, "application/json; charset=UTF-8", "{\"multicast_id\":" + MESSAGE_IDS.incrementAndGet()
                + ",\"success\":" + success + ",\"failure\":" + (registrationIds.size() - success)
                + ",\"canonical_ids\":0,\"results\":[" + results + "]}");
    }

    static void answer(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void log(String line) {
        System.out.println(LocalDateTime.now() + " " + line);
    }
}
