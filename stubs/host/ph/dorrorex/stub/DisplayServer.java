// Stand-in for the display server: the computer whose desktop the app shows, which can't be had
// here. It answers UDP discovery (28252) with a 308-byte server record, serves display and audio
// sessions on TCP 28252 (plain, or TLS 1.3 PSK from a PIN) and the same display session on a USB
// link listener (see ShadowUsbLink), draws and MJPEG-encodes its own desktop, and prints every
// packet the app sends, decoded, one line each. It binds 0.0.0.0 only and never connects anywhere.
//
// Command line: java -Djava.awt.headless=true -cp <test classes>:<bctls, bcprov, bcutil jars>
//   ph.dorrorex.stub.DisplayServer [NAME] [--secure PIN] [--disconnect-reason N]
//   [--disconnect-after SECONDS] [--usb-port P] [--port P] [--discovery-port P] [--size WxH]
//   [--frames whole|quad|alternate] [--fps N] [--os N] [--flags N]
// Lines on stdin: "visible 0", "visible 1", "disconnect [N]", "ping", "quit".
package ph.dorrorex.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DisplayServer {
    public static final int DEFAULT_PORT = 28252;
    static final byte[] DISCOVERY_REQUEST = "DORROREX-NET-CLIENT\0".getBytes(StandardCharsets.UTF_8);
    static final int RECORD_LENGTH = 308;

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final String name;
    private int port = DEFAULT_PORT;
    private int discoveryPort = DEFAULT_PORT;
    private int usbPort = -1;
    private String pin;
    private int disconnectReason;
    private int disconnectAfter;
    private int frameWidth;
    private int frameHeight;
    private String frameMode = "alternate";
    private int fps = 10;
    private int osType = 10; // Windows 11
    private int flags = -1;

    private volatile boolean running;
    private DatagramSocket discoverySocket;
    private ServerSocket tcpListener;
    private ServerSocket usbListener;
    private final List<ServerSession> sessions = new CopyOnWriteArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger sessionIds = new AtomicInteger();
    private final AtomicInteger ackCount = new AtomicInteger();
    private final AtomicInteger framesSent = new AtomicInteger();
    private final AtomicInteger audioPacketsSent = new AtomicInteger();
    private final AtomicInteger discoveryAnswers = new AtomicInteger();

    public DisplayServer(String name) {
        this.name = name;
    }

    // ---- configuration (before start) ----

    /** TCP port of the display/audio sessions; 0 = any free port, -1 = off. */
    public DisplayServer port(int port) {
        this.port = port;
        return this;
    }

    /** UDP discovery port; 0 = any free port, -1 = off. */
    public DisplayServer discoveryPort(int port) {
        this.discoveryPort = port;
        return this;
    }

    /** TCP port the USB link (ShadowUsbLink) connects to; 0 = any free port, -1 = off (default). */
    public DisplayServer usbPort(int port) {
        this.usbPort = port;
        return this;
    }

    /** Secure server: TLS 1.3 PSK from this PIN (hex, as typed in the app); flag 0x4 in discovery. */
    public DisplayServer secure(String pin) {
        if (pin != null && (pin.length() % 2 != 0 || !pin.matches("[0-9A-Fa-f]*"))) {
            throw new IllegalArgumentException("PIN must be an even number of hex digits: " + pin);
        }
        this.pin = pin;
        return this;
    }

    /** Reason sent in DISCONNECT by disconnectAfter (0 graceful, 1 no memory, 2 unspecified, 3/4 H.264). */
    public DisplayServer disconnectReason(int reason) {
        this.disconnectReason = reason;
        return this;
    }

    /** End every display session this many seconds after it started; 0 = never. */
    public DisplayServer disconnectAfter(int seconds) {
        this.disconnectAfter = seconds;
        return this;
    }

    /** Frame size; 0 x 0 (default) = the size the client asks for, else 960x540. */
    public DisplayServer frameSize(int width, int height) {
        this.frameWidth = width;
        this.frameHeight = height;
        return this;
    }

    /** "whole" (one JPEG per frame), "quad" (4 JPEG pieces, fragment flag 1) or "alternate". */
    public DisplayServer frameMode(String mode) {
        if (!Arrays.asList("whole", "quad", "alternate").contains(mode)) {
            throw new IllegalArgumentException("frame mode: whole, quad or alternate: " + mode);
        }
        this.frameMode = mode;
        return this;
    }

    /** Upper bound of frames per second (each frame also waits for the client's ACK). */
    public DisplayServer fps(int fps) {
        this.fps = fps;
        return this;
    }

    /** OS type in the discovery record (0 unknown .. 10 Windows 11, 11 macOS). */
    public DisplayServer osType(int osType) {
        this.osType = osType;
        return this;
    }

    /** Discovery flags; default 0x3 (fully compatible), plus 0x4 when secure. */
    public DisplayServer flags(int flags) {
        this.flags = flags;
        return this;
    }

    // ---- life cycle ----

    public synchronized DisplayServer start() throws IOException {
        if (running) {
            return this;
        }
        running = true;
        InetAddress any = anyIPv4();
        try {
            if (discoveryPort >= 0) {
                discoverySocket = new DatagramSocket(null);
                discoverySocket.setReuseAddress(true);
                discoverySocket.setBroadcast(true);
                discoverySocket.bind(new InetSocketAddress(any, discoveryPort));
                daemon("stub-discovery", this::discoveryLoop);
            }
            if (port >= 0) {
                tcpListener = listen(any, port);
                daemon("stub-tcp-accept", () -> acceptLoop(tcpListener, false));
            }
            if (usbPort >= 0) {
                usbListener = listen(any, usbPort);
                daemon("stub-usb-accept", () -> acceptLoop(usbListener, true));
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        log("\"" + name + "\" up: discovery udp " + getDiscoveryPort() + ", sessions tcp " + getPort()
                + (pin != null ? " (TLS-PSK)" : "") + ", usb link tcp " + getUsbPort()
                + ", flags 0x" + Integer.toHexString(getFlags()) + ", os " + osType);
        return this;
    }

    public synchronized void stop() {
        running = false;
        for (AutoCloseable c : new AutoCloseable[] {discoverySocket, tcpListener, usbListener}) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception ignored) {
                // closing anyway
            }
        }
        for (ServerSession s : sessions) {
            s.close();
        }
        log("stopped");
    }

    public boolean isRunning() {
        return running;
    }

    // ---- server events ----

    /** Sends VISIBILITY 1/0 to every display session; frames pause while hidden. */
    public void setVisible(boolean visible) {
        for (ServerSession s : sessions) {
            if (s.isDisplay()) {
                s.setVisible(visible);
            }
        }
    }

    /** Sends DISCONNECT with this reason to every display session, then closes it. */
    public void sendDisconnect(int reason) {
        for (ServerSession s : sessions) {
            if (s.isDisplay()) {
                s.requestDisconnect(reason);
            }
        }
    }

    /** Sends a ping (echo request) to every display session; the client answers with an echo reply. */
    public void sendPing() {
        for (ServerSession s : sessions) {
            if (s.isDisplay()) {
                s.ping();
            }
        }
    }

    /** Sends every display session a frame that the client must skip, payload and all. */
    public void sendRefusedFrame() {
        for (ServerSession s : sessions) {
            if (s.isDisplay()) {
                s.sendRefusedFrame();
            }
        }
    }

    // ---- what the server saw ----

    /** Decoded packets the clients sent (ACKs only counted), and session events, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits until a received line contains fragment; true if one did within timeoutMs. */
    public boolean awaitReceived(String fragment, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String line : received()) {
                if (line.contains(fragment)) {
                    return true;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public void clearReceived() {
        received.clear();
    }

    public int getAckCount() {
        return ackCount.get();
    }

    public int getFramesSent() {
        return framesSent.get();
    }

    public int getAudioPacketsSent() {
        return audioPacketsSent.get();
    }

    public int getDiscoveryAnswers() {
        return discoveryAnswers.get();
    }

    /** Number of display sessions open now. */
    public int getDisplaySessionCount() {
        int n = 0;
        for (ServerSession s : sessions) {
            if (s.isDisplay()) {
                n++;
            }
        }
        return n;
    }

    public int getPort() {
        return tcpListener != null ? tcpListener.getLocalPort() : port;
    }

    public int getDiscoveryPort() {
        return discoverySocket != null ? discoverySocket.getLocalPort() : discoveryPort;
    }

    public int getUsbPort() {
        return usbListener != null ? usbListener.getLocalPort() : usbPort;
    }

    public String getName() {
        return name;
    }

    public int getFlags() {
        return flags >= 0 ? flags : 0x3 | (pin != null ? 0x4 : 0);
    }

    String getPin() {
        return pin;
    }

    int getDisconnectReason() {
        return disconnectReason;
    }

    int getDisconnectAfter() {
        return disconnectAfter;
    }

    int getFrameWidth() {
        return frameWidth;
    }

    int getFrameHeight() {
        return frameHeight;
    }

    String getFrameMode() {
        return frameMode;
    }

    int getFps() {
        return fps;
    }

    // ---- used by the sessions ----

    void log(String line) {
        System.out.println("server: " + line);
    }

    void record(String line) {
        received.add(line);
        log(line);
    }

    void countAck() {
        ackCount.incrementAndGet();
    }

    void countFrame() {
        framesSent.incrementAndGet();
    }

    void countAudio() {
        audioPacketsSent.incrementAndGet();
    }

    void sessionEnded(ServerSession session) {
        sessions.remove(session);
    }

    // ---- discovery ----

    private void discoveryLoop() {
        byte[] buffer = new byte[512];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                discoverySocket.receive(packet);
            } catch (IOException e) {
                if (running) {
                    log("discovery: " + e);
                }
                return;
            }
            byte[] request = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
            if (!Arrays.equals(request, DISCOVERY_REQUEST)) {
                log("discovery: ignored " + request.length + "-byte datagram from " + packet.getSocketAddress());
                continue;
            }
            byte[] record = record(localAddressFor(packet.getAddress()));
            try {
                discoverySocket.send(new DatagramPacket(record, record.length, packet.getSocketAddress()));
                if (discoveryAnswers.incrementAndGet() <= 3) {
                    log("discovery: answered " + packet.getSocketAddress() + (discoveryAnswers.get() == 3 ? " (further answers not logged)" : ""));
                }
            } catch (IOException e) {
                log("discovery: reply failed: " + e);
            }
        }
    }

    /**
     * The 308-byte record ServerInfo reads: [0..255] name UTF-16LE NUL-terminated, [256] IPv4 as
     * the LE uint32 of a<<24|b<<16|c<<8|d, [260] port, [264] OS type, [280] flags.
     */
    byte[] record(InetAddress address) {
        byte[] record = new byte[RECORD_LENGTH];
        ByteBuffer b = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
        String shortName = name.length() > 127 ? name.substring(0, 127) : name;
        byte[] utf16 = shortName.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(utf16, 0, record, 0, Math.min(utf16.length, 254));
        if (address instanceof Inet4Address) {
            byte[] a = address.getAddress();
            b.putInt(256, (a[0] & 255) << 24 | (a[1] & 255) << 16 | (a[2] & 255) << 8 | (a[3] & 255));
        }
        b.putInt(260, getPort());
        b.putInt(264, osType);
        b.putInt(280, getFlags());
        return record;
    }

    /** This machine's IPv4 address on the requester's subnet (no traffic), or null. */
    private static InetAddress localAddressFor(InetAddress requester) {
        try {
            byte[] r = requester.getAddress();
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress ia : nic.getInterfaceAddresses()) {
                    if (!(ia.getAddress() instanceof Inet4Address) || r.length != 4) {
                        continue;
                    }
                    byte[] l = ia.getAddress().getAddress();
                    int bits = ia.getNetworkPrefixLength();
                    int mask = bits == 0 ? 0 : -1 << (32 - bits);
                    if (((toInt(l) ^ toInt(r)) & mask) == 0) {
                        return ia.getAddress();
                    }
                }
            }
        } catch (IOException ignored) {
            // no address then
        }
        return null;
    }

    private static int toInt(byte[] a) {
        return (a[0] & 255) << 24 | (a[1] & 255) << 16 | (a[2] & 255) << 8 | (a[3] & 255);
    }

    // ---- sessions ----

    private static InetAddress anyIPv4() throws IOException {
        return InetAddress.getByAddress(new byte[4]); // 0.0.0.0, every IPv4 address of this namespace
    }

    private static ServerSocket listen(InetAddress any, int port) throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(any, port));
        return listener;
    }

    private void acceptLoop(ServerSocket listener, boolean usb) {
        while (running) {
            Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException e) {
                if (running) {
                    log((usb ? "usb" : "tcp") + " accept: " + e);
                }
                return;
            }
            if (!running) { // accepted while stop() was closing the listener: no session after stop
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
                return;
            }
            int id = sessionIds.incrementAndGet();
            log((usb ? "usb#" : "tcp#") + id + ": connection from " + socket.getRemoteSocketAddress());
            ServerSession session = new ServerSession(this, socket, usb, id);
            sessions.add(session);
            daemon("stub-session-" + id, session);
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- command line ----

    public static void main(String[] args) throws Exception {
        String serverName = "Stub-PC";
        DisplayServer server = null;
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        if (!rest.isEmpty() && !rest.get(0).startsWith("--")) {
            serverName = rest.remove(0);
        }
        server = new DisplayServer(serverName);
        for (int i = 0; i < rest.size(); i++) {
            String opt = rest.get(i);
            String val = i + 1 < rest.size() ? rest.get(i + 1) : null;
            if (val == null) {
                usage("missing value for " + opt);
            }
            i++;
            switch (opt) {
                case "--secure": server.secure(val); break;
                case "--disconnect-reason": server.disconnectReason(Integer.parseInt(val)); break;
                case "--disconnect-after": server.disconnectAfter(Integer.parseInt(val)); break;
                case "--usb-port": server.usbPort(Integer.parseInt(val)); break;
                case "--port": server.port(Integer.parseInt(val)); break;
                case "--discovery-port": server.discoveryPort(Integer.parseInt(val)); break;
                case "--size": {
                    String[] wh = val.toLowerCase().split("x");
                    server.frameSize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
                    break;
                }
                case "--frames": server.frameMode(val); break;
                case "--fps": server.fps(Integer.parseInt(val)); break;
                case "--os": server.osType(Integer.parseInt(val)); break;
                case "--flags": server.flags(Integer.decode(val)); break;
                default: usage("unknown option " + opt);
            }
        }
        server.start();
        final DisplayServer s = server;
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "visible": s.setVisible(w.length < 2 || !w[1].equals("0")); break;
                case "disconnect": s.sendDisconnect(w.length > 1 ? Integer.parseInt(w[1]) : s.getDisconnectReason()); break;
                case "ping": s.sendPing(); break;
                case "quit": System.exit(0); break;
                case "": break;
                default: s.log("commands: visible 0|1, disconnect [N], ping, quit");
            }
        }
        Thread.currentThread().join(); // stdin closed: serve until killed
    }

    private static void usage(String problem) {
        System.err.println("DisplayServer: " + problem + "\nusage: DisplayServer [NAME] [--secure PIN]"
                + " [--disconnect-reason N] [--disconnect-after SECONDS] [--usb-port P] [--port P]"
                + " [--discovery-port P] [--size WxH] [--frames whole|quad|alternate] [--fps N] [--os N] [--flags N]");
        System.exit(2);
    }
}
