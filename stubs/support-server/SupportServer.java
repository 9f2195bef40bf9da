/*
 * Support-service stand-in: a small local replacement for the remote support service that
 * RemoteSupportApi posts to, which can't be reached here. It keeps its state in memory and does the
 * work of each action the app sends:
 *   create           (signed in)  a support code, secret and expiry from lifetimeMinutes
 *   revoke           (code+secret) ends the session
 *   heartbeat        (signed in)  {"ended": true} once revoked; "expired support session" after expiry
 *   claimDeviceLink  (linkId+secret, or the 8-letter manualCode) a custom token for the sign-in stand-in
 *   createDeviceLink (signed in)  a one-use device link to claim, as the signed-in web page would make it
 * Bearer tokens are those of stubs/firebase-auth ("idtoken-" + uid). Each user has a plan of remote
 * minutes (--minutes, default 600) and of services (--services, default android,android_camera);
 * going past them answers REMOTE_MINUTES_EXHAUSTED or SERVICE_NOT_INCLUDED.
 *
 * Start: java stubs/support-server/SupportServer.java [port] [--minutes N] [--services a,b]
 * It prints its endpoint; give it to the app as -Dpelrivia.supportEndpoint=<endpoint>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupportServer {
    static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final SecureRandom random = new SecureRandom();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, Link> links = new HashMap<>();
    static final Map<String, Integer> minutesUsed = new HashMap<>();
    static int planMinutes = 600;
    static String services = "android,android_camera";

    static class Session { String uid, secret; long expiresAt; boolean revoked; }
    static class Link { String uid, linkId, secret, manualCode; long expiresAt; boolean used; }
    static class Reply extends Exception {
        final int status; final String code;
        Reply(int status, String error, String code) { super(error); this.status = status; this.code = code; }
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--minutes")) planMinutes = Integer.parseInt(args[++i]);
            else if (args[i].equals("--services")) services = args[++i];
            else port = Integer.parseInt(args[i]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/supportSession", SupportServer::handle);
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/supportSession");
        System.out.flush();
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            if (!exchange.getRequestMethod().equals("POST")) throw new Reply(405, "POST only", null);
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String uid = auth != null && auth.startsWith("Bearer idtoken-") ? auth.substring("Bearer idtoken-".length()) : null;
            body = act(field(request, "action"), request, uid);
        } catch (Reply reply) {
            status = reply.status;
            body = "{\"error\":" + quote(reply.getMessage()) + (reply.code == null ? "" : ",\"code\":" + quote(reply.code)) + "}";
        }
        System.out.println(exchange.getRequestMethod() + " " + status + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static String act(String action, String request, String uid) throws Reply {
        long now = System.currentTimeMillis();
        switch (action == null ? "" : action) {
            case "create": {
                requireUser(uid);
                String target = field(request, "targetType");
                if (!("," + services + ",").contains("," + target + ",")) {
                    throw new Reply(403, "This plan does not include " + target + " sessions.", "SERVICE_NOT_INCLUDED");
                }
                int minutes = Integer.parseInt(number(request, "lifetimeMinutes"));
                int used = minutesUsed.getOrDefault(uid, 0);
                if (used + minutes > planMinutes) {
                    throw new Reply(403, "No remote minutes are left on this plan.", "REMOTE_MINUTES_EXHAUSTED");
                }
                minutesUsed.put(uid, used + minutes);
                Session session = new Session();
                session.uid = uid;
                session.secret = token(12);
                session.expiresAt = now + minutes * 60_000L;
                String code;
                do { code = digits(9); } while (sessions.containsKey(code));
                sessions.put(code, session);
                return "{\"code\":" + quote(code) + ",\"secret\":" + quote(session.secret) + ",\"expiresAt\":"
                        + quote(Instant.ofEpochMilli(session.expiresAt).toString()) + "}";
            }
            case "revoke": {
                Session session = session(request);
                session.revoked = true;
                return "{\"ok\":true}";
            }
            case "heartbeat": {
                requireUser(uid);
                Session session = session(request);
                if (session.revoked) return "{\"ended\":true}";
                if (now > session.expiresAt) throw new Reply(410, "This is an expired support session.", null);
                return "{\"ended\":false}";
            }
            case "createDeviceLink": {
                requireUser(uid);
                Link link = new Link();
                link.uid = uid;
                link.linkId = token(9);
                link.secret = token(18);
                link.manualCode = letters(8);
                link.expiresAt = now + 10 * 60_000L;
                links.put(link.linkId, link);
                String qr = "{\"type\":\"pelrivia-device-login\",\"linkId\":\"" + link.linkId + "\",\"secret\":\"" + link.secret + "\"}";
                return "{\"linkId\":" + quote(link.linkId) + ",\"secret\":" + quote(link.secret) + ",\"manualCode\":"
                        + quote(link.manualCode) + ",\"qr\":" + quote(qr) + "}";
            }
            case "claimDeviceLink": {
                String manual = field(request, "manualCode");
                Link link = null;
                for (Link candidate : links.values()) {
                    boolean byCode = manual != null && manual.equals(candidate.manualCode);
                    boolean bySecret = candidate.linkId.equals(field(request, "linkId")) && candidate.secret.equals(field(request, "secret"));
                    if (byCode || bySecret) link = candidate;
                }
                if (link == null) throw new Reply(404, "Unknown device link.", null);
                if (link.used || now > link.expiresAt) throw new Reply(410, "This is an expired device link.", null);
                link.used = true;
                String claims = "{\"uid\":" + quote(link.uid) + ",\"email\":" + quote(link.uid + "@example.test") + "}";
                String custom = "pelrivia-ct." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8));
                return "{\"customToken\":" + quote(custom) + "}";
            }
            default:
                throw new Reply(400, "Unknown action.", null);
        }
    }

    static void requireUser(String uid) throws Reply {
        if (uid == null || uid.isEmpty()) throw new Reply(401, "Sign-in is required for this action.", null);
    }

    static Session session(String request) throws Reply {
        Session session = sessions.get(field(request, "code"));
        if (session == null || !session.secret.equals(field(request, "secret"))) {
            throw new Reply(404, "Unknown support session.", null);
        }
        return session;
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"") : null;
    }

    static String number(String json, String name) throws Reply {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(json);
        if (!m.find()) throw new Reply(400, "Missing " + name + ".", null);
        return m.group(1);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    static String letters(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        return s.toString();
    }
}
