// Stand-in for Apple's APNS gateway (gateway[.sandbox].push.apple.com:2195) and feedback service
// (feedback[.sandbox].push.apple.com:2196) for local runs and tests. The gateway reads the binary
// notifications (simple form, command 0, and enhanced form, command 1) and logs token and payload.
// A token starting with "bad" is refused as APNS does: an error-response packet (command 8, status,
// identifier), then the connection is closed. The status is the token's fourth hex digit if 1..8
// ("bad5..." gives 5, invalid token size), else 8, invalid token ("badd..."). The feedback service
// sends each refused token once (time, token length, token), then closes. No client certificate
// is asked for.
// Usage: java ApnsStandIn.java <keystore.p12> <password> [gateway port 2195] [feedback port 2196]
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ApnsStandIn {
    /** Refused tokens (hex) with the time (seconds) they were refused, for the feedback service. */
    private static final Map<String, Integer> FEEDBACK = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int gatewayPort = args.length > 2 ? Integer.parseInt(args[2]) : 2195;
        int feedbackPort = args.length > 3 ? Integer.parseInt(args[3]) : 2196;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        serve(context.getServerSocketFactory().createServerSocket(gatewayPort, 50, loopback), ApnsStandIn::gateway);
        serve(context.getServerSocketFactory().createServerSocket(feedbackPort, 50, loopback), ApnsStandIn::feedback);
        log("APNS stand-in listening on 127.0.0.1:" + gatewayPort + " (gateway) and 127.0.0.1:" + feedbackPort + " (feedback)");
    }

    static void serve(ServerSocket serverSocket, Consumer<Socket> handler) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> handler.accept(socket)).start();
                } catch (IOException e) {
                    log("accept failed: " + e);
                }
            }
        }).start();
    }

    static void gateway(Socket socket) {
        try (socket; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            for (int command = in.read(); command != -1; command = in.read()) {
                // A command 2 frame-format notification closes the connection here without any
                // error-response, unlike the APNS binary interface, which accepts that format.
                if (command != 0 && command != 1) {
                    log("gateway: unknown command " + command + ", closing");
                    return;
                }
                int identifier = command == 1 ? in.readInt() : 0;
                int expiry = command == 1 ? in.readInt() : 0;
                // Token and payload lengths are taken as sent, and only the "bad" prefix is
                // refused, unlike APNS, which answers status 5 for a token that is not 32 bytes
                // and 7 for an oversized payload.
                byte[] token = new byte[in.readUnsignedShort()];
                in.readFully(token);
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                String hex = HexFormat.of().formatHex(token);
                log("gateway: command=" + command + " id=" + identifier + " expiry=" + expiry + " token=" + hex
                        + " payload=" + new String(payload, StandardCharsets.UTF_8));
                if (hex.startsWith("bad")) {
                    int status = hex.length() > 3 ? Character.digit(hex.charAt(3), 16) : 8;
                    status = status >= 1 && status <= 8 ? status : 8;
                    FEEDBACK.put(hex, (int) (System.currentTimeMillis() / 1000));
                    if (command == 1) {
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        out.writeByte(8);
                        out.writeByte(status);
                        out.writeInt(identifier);
                        out.flush();
                    }
                    log("gateway: refused token=" + hex + " status=" + status + " id=" + identifier + ", closing");
                    return;
                }
            }
        } catch (IOException e) {
            log("gateway: " + e);
        }
    }

    static void feedback(Socket socket) {
        try (socket; DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            ((SSLSocket) socket).startHandshake();
            for (Iterator<Map.Entry<String, Integer>> it = FEEDBACK.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Integer> entry = it.next();
                byte[] token = HexFormat.of().parseHex(entry.getKey());
                out.writeInt(entry.getValue());
                out.writeShort(token.length);
                out.write(token);
                it.remove();
                log("feedback: token=" + entry.getKey() + " time=" + entry.getValue());
            }
            out.flush();
            log("feedback: connection served, closing");
        } catch (IOException e) {
            log("feedback: " + e);
        }
    }

    static void log(String line) {
        System.out.println(LocalDateTime.now() + " " + line);
    }
}
