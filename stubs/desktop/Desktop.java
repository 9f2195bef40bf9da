/*
 * Desktop stand-in: a plain replacement for the desktop program that the phone shares with, which
 * this repository does not hold. It speaks what the phone's code expects, over loopback:
 *   - every second it sends its UDP beacon {"type":"pelrivia-desktop","token","port","name"} to
 *     --beacon host:port (the phone's LanDesktopDiscovery listens there);
 *   - it listens on --phone-beacon for the phone's own beacon ("pelrivia-companion": its request
 *     port and token) and, on the command "request", sends a signed connect request to that port
 *     (ECDSA identity as DevicePairing checks it) and prints the phone's reply;
 *   - it accepts the phone's LAN connection on its own port, checks the token of the first frame,
 *     and then prints each frame that comes in, as "<TYPE> <payload>" (a VIDEO frame as its JSON
 *     header and "+<n> bytes" of encoded picture);
 *   - "usb <port>" connects to the phone's USB port instead (adb forwarding does that for real).
 * Commands on standard input, one a line:
 *   request | usb <port> | tap <x> <y> | swipe <x> <y> <toX> <toY> [durationMs] | back | home
 *   | recents | orientation <status|landscape|restore> | source <name> | quality <name> | keyframe
 *   | rtc <json> | close
 * Every INPUT carries the width and height of the picture it was told of (the phone's HELLO, then
 * the latest VIDEO frame), in which its coordinates are given. It decodes and shows no picture.
 *
 * Start: java stubs/desktop/Desktop.java [--name N] [--beacon host:port] [--phone-beacon port]
 *        [--ephemeral]
 * It prints one line first: "desktop <port> <token>".
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Desktop {
    static final String[] TYPES = new String[17];
    static {
        TYPES[1] = "VIDEO"; TYPES[2] = "HELLO"; TYPES[3] = "INPUT"; TYPES[5] = "ERROR"; TYPES[6] = "SET_SOURCE";
        TYPES[7] = "SET_QUALITY"; TYPES[8] = "REQUEST_KEYFRAME"; TYPES[9] = "INPUT_RESULT"; TYPES[16] = "RTC_SIGNAL";
    }

    static final SecureRandom random = new SecureRandom();
    static String name = "Stand-in Desktop";
    static boolean persistent = true;
    static String token;
    static int port;
    static KeyPair identity;
    static volatile String phoneHost;
    static volatile int phonePort;
    static volatile String phoneToken;
    static volatile OutputStream phone;
    static volatile String frameSize = "";

    public static void main(String[] args) throws Exception {
        String beaconHost = "255.255.255.255";
        int beaconPort = 7789;
        int phoneBeaconPort = 7789;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--name": name = args[++i]; break;
                case "--beacon": {
                    String[] parts = args[++i].split(":");
                    beaconHost = parts[0];
                    beaconPort = Integer.parseInt(parts[1]);
                    break;
                }
                case "--phone-beacon": phoneBeaconPort = Integer.parseInt(args[++i]); break;
                case "--ephemeral": persistent = false; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        byte[] tokenBytes = new byte[24];
        random.nextBytes(tokenBytes);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        identity = generator.generateKeyPair();

        ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        System.out.println("desktop " + port + " " + token);
        System.out.flush();

        final String host = beaconHost;
        final int target = beaconPort;
        daemon(() -> beacon(host, target));
        final int listen = phoneBeaconPort;
        daemon(() -> listenForPhone(listen));
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> acceptPhone(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
        commands();
    }

    static void daemon(ThrowingRunnable body) {
        Thread thread = new Thread(() -> {
            try { body.run(); } catch (Exception e) { say("FAILED " + e); }
        });
        thread.setDaemon(true);
        thread.start();
    }

    interface ThrowingRunnable { void run() throws Exception; }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void beacon(String host, int target) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] packet = ("{\"type\":\"pelrivia-desktop\",\"token\":\"" + token + "\",\"port\":" + port
                    + ",\"name\":" + quote(name) + "}").getBytes(StandardCharsets.UTF_8);
            while (true) {
                socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(host), target));
                Thread.sleep(1000);
            }
        }
    }

    static void listenForPhone(int listen) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(listen));
            byte[] buffer = new byte[4096];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String json = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
                if (!"pelrivia-companion".equals(field(json, "type"))) continue;
                boolean changed = !field(json, "token").equals(phoneToken);
                phoneHost = packet.getAddress().getHostAddress();
                phonePort = Integer.parseInt(field(json, "port"));
                phoneToken = field(json, "token");
                if (changed) say("PHONE " + field(json, "name") + " " + phoneHost + ":" + phonePort);
            }
        }
    }

    /** The signed connect request to the phone's announcer, and its reply. */
    static void request() throws Exception {
        if (phoneToken == null) { say("NO_PHONE"); return; }
        byte[] id = new byte[24];
        random.nextBytes(id);
        StringBuilder requestId = new StringBuilder();
        for (byte b : id) requestId.append(String.format("%02x", b & 255));
        long issuedAt = System.currentTimeMillis();
        String signed = String.join("\n", "pelrivia-pair-v1", phoneToken, requestId, token, Integer.toString(port),
                Long.toString(issuedAt));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(identity.getPrivate());
        signer.update(signed.getBytes(StandardCharsets.UTF_8));
        String message = "{\"type\":\"connect\",\"token\":" + quote(phoneToken) + ",\"requestId\":\"" + requestId
                + "\",\"desktopToken\":\"" + token + "\",\"desktopPort\":" + port + ",\"desktopName\":" + quote(name)
                + ",\"identity\":{\"publicKey\":\"" + Base64.getEncoder().encodeToString(identity.getPublic().getEncoded())
                + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signer.sign()) + "\",\"issuedAt\":" + issuedAt
                + ",\"persistent\":" + persistent + "}}";
        try (Socket socket = new Socket(phoneHost, phonePort)) {
            socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
            socket.shutdownOutput();
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            say("REPLY " + (reply.isEmpty() ? "(none)" : field(reply, "status")));
        }
    }

    /** The phone's LAN connection: its first frame names this desktop's token. */
    static void acceptPhone(Socket socket) throws IOException {
        InputStream input = socket.getInputStream();
        byte[][] first = readFrame(input);
        String auth = first == null ? "" : new String(first[1], StandardCharsets.UTF_8);
        if (first == null || first[0][0] != 2 || !token.equals(field(auth, "token"))) {
            say("REFUSED wrong token");
            socket.close();
            return;
        }
        say("CONNECTED lan " + field(auth, "requestId"));
        serve(socket);
    }

    static void serve(Socket socket) throws IOException {
        phone = socket.getOutputStream();
        InputStream input = socket.getInputStream();
        byte[][] frame;
        while ((frame = readFrame(input)) != null) {
            int type = frame[0][0] & 255;
            String label = type < TYPES.length && TYPES[type] != null ? TYPES[type] : "TYPE" + type;
            String text = new String(frame[1], StandardCharsets.UTF_8);
            if (type == 2) frameSize = ",\"width\":" + field(text, "deviceWidth") + ",\"height\":" + field(text, "deviceHeight");
            if (type == 1) {
                int end = 0;
                while (end < frame[1].length && frame[1][end] != '\n') end++;
                text = new String(frame[1], 0, end, StandardCharsets.UTF_8);
                frameSize = ",\"width\":" + field(text, "width") + ",\"height\":" + field(text, "height");
                text += " +" + Math.max(0, frame[1].length - end - 1) + " bytes";
            }
            say(label + " " + text);
            if (type == 16 && "offer".equals(field(text, "action"))) answer(text, "answer");
            if (type == 16 && "accept".equals(field(text, "action"))) answer(text, "offer");
        }
        say("CLOSED");
    }

    /** The desktop's side of a voice call: its description (an answer to the phone's offer, or the
     *  offer of a call the phone accepted) and one candidate. No media. */
    static void answer(String offer, String kind) throws IOException {
        String head = "{\"type\":\"voice\",\"version\":1,\"sessionId\":" + quote(field(offer, "sessionId"))
                + ",\"callId\":" + quote(field(offer, "callId"));
        send(16, head + ",\"action\":\"" + kind + "\",\"sdp\":\"v=0\\r\\no=- 1 1 IN IP4 127.0.0.1\\r\\ns=-\\r\\n"
                + "t=0 0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\na=sendrecv\\r\\na=rtpmap:111 opus/48000/2\\r\\n\"}");
        send(16, head + ",\"action\":\"candidate\",\"candidate\":{\"candidate\":"
                + "\"candidate:1 1 udp 2122260223 127.0.0.1 9 typ host\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0}}");
    }

    static void commands() throws Exception {
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] word = line.trim().split("\\s+", 2);
            String rest = word.length > 1 ? word[1] : "";
            switch (word[0]) {
                case "request": daemon(Desktop::request); break;
                case "usb": daemon(() -> {
                    Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(rest));
                    say("CONNECTED usb");
                    serve(socket);
                }); break;
                case "tap": {
                    String[] xy = rest.split("\\s+");
                    input("tap", ",\"x\":" + xy[0] + ",\"y\":" + xy[1]);
                    break;
                }
                case "swipe": {
                    String[] xy = rest.split("\\s+");
                    input("swipe", ",\"x\":" + xy[0] + ",\"y\":" + xy[1] + ",\"toX\":" + xy[2] + ",\"toY\":" + xy[3]
                            + (xy.length > 4 ? ",\"durationMs\":" + xy[4] : ""));
                    break;
                }
                case "back": case "home": case "recents": input(word[0], ""); break;
                case "orientation": input("orientation", ",\"mode\":" + quote(rest)); break;
                case "source": send(6, "{\"source\":" + quote(rest) + "}"); break;
                case "quality": send(7, "{\"quality\":" + quote(rest) + "}"); break;
                case "keyframe": send(8, ""); break;
                case "rtc": send(16, rest); break;
                case "close": if (phone != null) phone.close(); break;
                default: if (!word[0].isEmpty()) say("UNKNOWN " + word[0]);
            }
        }
    }

    /** One INPUT command, in the size of the picture that the phone told of. */
    static void input(String action, String fields) throws IOException {
        send(3, "{\"action\":\"" + action + "\"" + fields + frameSize + "}");
    }

    static void send(int type, String payload) throws IOException {
        OutputStream out = phone;
        if (out == null) { say("NOT_CONNECTED"); return; }
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        ByteBuffer header = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
        header.put((byte) type).putInt(body.length);
        synchronized (out) {
            out.write(header.array());
            out.write(body);
            out.flush();
        }
    }

    /** One WireProtocol frame: {{type}, payload}, or null at the end of the stream. */
    static byte[][] readFrame(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        byte[] header = new byte[5];
        try {
            data.readFully(header);
        } catch (IOException e) {
            return null;
        }
        int length = ByteBuffer.wrap(header, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (length < 0 || length > 16 * 1024 * 1024) return null;
        byte[] payload = new byte[length];
        data.readFully(payload);
        return new byte[][] {{header[0]}, payload};
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.a-z]+)").matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\/", "/") : m.group(1);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
