// Stand-in for one connection of the display server to the app: a display session (settings,
// visibility, MJPEG frames paced by the client's flow-control ACKs, pings, DISCONNECT) or an audio
// session (PCM tone), over TCP (optionally TLS-PSK) or over the USB accessory link.
package ph.dorrorex.stub;

import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsServerProtocol;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final class ServerSession implements Runnable {
    private static final long ACK_TIMEOUT_MS = 3000;
    private static final long PING_INTERVAL_MS = 3000;
    private static final long SUMMARY_INTERVAL_MS = 5000;
    private static final int AUDIO_RATE = 48000;
    private static final int AUDIO_CHUNK_FRAMES = 960; // 20 ms; 4 bytes per stereo s16le frame

    private final DisplayServer server;
    private final Socket socket;
    private final boolean usb;
    private final String where;
    private String label;
    private DataInputStream in;
    private OutputStream out;
    private final Object writeLock = new Object();

    private volatile boolean display;
    private volatile boolean closed;
    private volatile boolean visible = true;
    private volatile boolean paused;
    private volatile Integer pendingDisconnect;
    private final Semaphore acks = new Semaphore(0);
    private int width;
    private int height;
    private int quality = 60;
    private int ackTimeouts;

    ServerSession(DisplayServer server, Socket socket, boolean usb, int id) {
        this.server = server;
        this.socket = socket;
        this.usb = usb;
        this.where = (usb ? "usb#" : "tcp#") + id;
        this.label = where;
    }

    boolean isDisplay() {
        return display && !closed;
    }

    @Override
    public void run() {
        Thread reader = null;
        try {
            socket.setTcpNoDelay(true);
            InputStream rawIn = socket.getInputStream();
            OutputStream rawOut = socket.getOutputStream();
            if (!usb && server.getPin() != null) {
                socket.setSoTimeout(15000);
                PskTlsServer tls = new PskTlsServer(PskTlsServer.keyForPin(server.getPin()));
                try {
                    TlsServerProtocol protocol = PskTlsServer.accept(tls, rawIn, rawOut);
                    rawIn = protocol.getInputStream();
                    rawOut = protocol.getOutputStream();
                    server.log(label + ": TLS 1.3 PSK handshake done");
                } catch (IOException e) {
                    short alert = e instanceof TlsFatalAlert ? ((TlsFatalAlert) e).getAlertDescription()
                            : tls.getAlertRaised();
                    server.record(label + ": TLS_FAILED alert=" + alert
                            + (alert == 47 ? "(illegal_parameter: wrong PIN)" : "") + " " + e.getMessage());
                    return;
                }
            }
            in = new DataInputStream(rawIn);
            out = rawOut;
            if (usb) {
                display = true;
            } else {
                socket.setSoTimeout(15000);
                byte[][] first = readPacket();
                socket.setSoTimeout(0);
                String line = Wire.decode(first[0], first[1]);
                if (Wire.i32(first[0], 0) != Wire.IDENTIFICATION) {
                    server.record(where + ": expected IDENTIFICATION, got " + line);
                    return;
                }
                display = Wire.i32(first[0], 16) != Wire.CLIENT_AUDIO;
                label = (display ? "display#" : "audio#") + where.substring(4);
                server.record(label + ": " + line);
                if (display) {
                    takeRequest(first[0]);
                }
            }
            reader = new Thread(this::readLoop, "stub-" + label + "-reader");
            reader.setDaemon(true);
            reader.start();
            if (display) {
                displayLoop();
            } else {
                audioLoop();
            }
        } catch (IOException e) {
            if (!closed) {
                server.log(label + ": " + e);
                try { // the link broke while sending: what the client sent before it went is still read
                    if (reader != null) {
                        reader.join(1000);
                    }
                } catch (InterruptedException stopped) {
                    Thread.currentThread().interrupt();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            close();
            server.sessionEnded(this);
        }
    }

    private void takeRequest(byte[] h) {
        int codec = Wire.u16(h, 36);
        if (codec == Wire.COMPRESSION_H264 || codec == Wire.COMPRESSION_CHOOSE_BEST) {
            server.log(label + ": client asked for codec " + codec + " (H.264); answering in MJPEG (compression 3)");
        }
        int requestedQuality = Wire.i32(h, 32);
        if (requestedQuality >= 1 && requestedQuality <= 100) {
            quality = requestedQuality;
        }
        int requestedWidth = Wire.i32(h, 52);
        int requestedHeight = Wire.i32(h, 88);
        if (server.getFrameWidth() <= 0 && requestedWidth >= 16 && requestedHeight >= 16
                && requestedWidth <= 4096 && requestedHeight <= 4096) {
            width = requestedWidth;
            height = requestedHeight;
        }
    }

    /** Reads one header and the payload its [4] announces. */
    private byte[][] readPacket() throws IOException {
        byte[] header = new byte[Wire.HEADER];
        in.readFully(header);
        int length = Wire.i32(header, 4);
        byte[] payload = null;
        if (length > 0) {
            if (length > (1 << 24)) {
                throw new IOException("implausible payload length " + length);
            }
            payload = new byte[length];
            in.readFully(payload);
        }
        return new byte[][] {header, payload};
    }

    private void readLoop() {
        int lastAcks = 0;
        long nextSummary = System.currentTimeMillis() + SUMMARY_INTERVAL_MS;
        try {
            while (!closed) {
                byte[][] p = readPacket();
                int type = Wire.i32(p[0], 0);
                if (type == Wire.FLOW_CONTROL_ACK) {
                    server.countAck();
                    acks.release();
                    lastAcks++;
                } else {
                    server.record(label + ": " + Wire.decode(p[0], p[1]));
                    if (type == Wire.PING && Wire.i32(p[0], 12) == Wire.PING_ECHO_REQUEST) {
                        send(Wire.ping(Wire.PING_ECHO_REPLY));
                    } else if (type == Wire.EVT_DISPLAY_SETTINGS) {
                        int state = Wire.i32(p[0], 8);
                        if (state == 1 || state == 2) {
                            paused = state == 1;
                        }
                    } else if (type == Wire.DISCONNECT) {
                        // the client leaves its DISCONNECTING state when the server closes
                        close();
                    }
                }
                if (lastAcks > 0 && System.currentTimeMillis() >= nextSummary) {
                    server.log(label + ": FLOW_CONTROL_ACK x" + lastAcks + " (total " + server.getAckCount() + ")");
                    lastAcks = 0;
                    nextSummary = System.currentTimeMillis() + SUMMARY_INTERVAL_MS;
                }
            }
        } catch (EOFException e) {
            if (!closed) {
                server.log(label + ": closed by the client");
            }
        } catch (IOException e) {
            if (!closed) {
                server.log(label + ": read ended: " + e);
            }
        } finally {
            if (lastAcks > 0) {
                server.log(label + ": FLOW_CONTROL_ACK x" + lastAcks + " (total " + server.getAckCount() + ")");
            }
            close();
        }
    }

    void send(byte[] header) throws IOException {
        send(header, null);
    }

    private void send(byte[] header, byte[] payload) throws IOException {
        synchronized (writeLock) {
            out.write(header);
            if (payload != null) {
                out.write(payload);
            }
            out.flush();
        }
    }

    /** For API calls from other threads: a failed send only ends this session. */
    void sendQuietly(byte[] header) {
        sendQuietly(header, null);
    }

    private void sendQuietly(byte[] header, byte[] payload) {
        try {
            send(header, payload);
        } catch (IOException e) {
            server.log(label + ": send failed: " + e);
            close();
        }
    }

    void setVisible(boolean v) {
        visible = v;
        sendQuietly(Wire.visibility(v));
        server.log(label + ": sent VISIBILITY " + (v ? 1 : 0));
    }

    void ping() {
        sendQuietly(Wire.ping(Wire.PING_ECHO_REQUEST));
    }

    /** A FRAMEBUFFER header with quality 0, which the client's header checks refuse, and its payload. */
    void sendRefusedFrame() {
        sendQuietly(Wire.frame(64, width, height, 0, 0, width, height, 0, false), new byte[64]);
    }

    void requestDisconnect(int reason) {
        pendingDisconnect = reason;
    }

    private void displayLoop() throws IOException, InterruptedException {
        if (width <= 0) {
            width = server.getFrameWidth() > 0 ? server.getFrameWidth() : 960;
            height = server.getFrameHeight() > 0 ? server.getFrameHeight() : 540;
        }
        DesktopImage desktop = new DesktopImage(server.getName());
        send(Wire.displaySettings());
        send(Wire.visibility(true));
        server.log(label + ": sent DISPLAY_SETTINGS, VISIBILITY 1; frames " + width + "x" + height
                + " MJPEG quality " + quality + " (" + server.getFrameMode() + ")");
        long start = System.currentTimeMillis();
        long nextPing = start + PING_INTERVAL_MS;
        long disconnectAt = server.getDisconnectAfter() > 0 ? start + server.getDisconnectAfter() * 1000L : Long.MAX_VALUE;
        long frameInterval = 1000L / Math.max(1, server.getFps());
        long frame = 0;
        while (!closed) {
            long now = System.currentTimeMillis();
            if (now >= disconnectAt && pendingDisconnect == null) {
                pendingDisconnect = server.getDisconnectReason();
            }
            if (pendingDisconnect != null) {
                send(Wire.disconnect(pendingDisconnect));
                server.record(label + ": sent DISCONNECT reason=" + pendingDisconnect);
                // wait for the client to close its end, then close ours
                long until = System.currentTimeMillis() + 5000;
                while (!closed && System.currentTimeMillis() < until) {
                    Thread.sleep(50);
                }
                return;
            }
            if (now >= nextPing) {
                send(Wire.ping(Wire.PING_ECHO_REQUEST));
                nextPing = now + PING_INTERVAL_MS;
            }
            if (!visible || paused) {
                Thread.sleep(100);
                continue;
            }
            acks.drainPermits();
            BufferedImage image = desktop.draw(width, height, frame);
            boolean quad = "quad".equals(server.getFrameMode())
                    || ("alternate".equals(server.getFrameMode()) && frame % 2 == 1);
            if (quad) {
                byte[][] pieces = new byte[4][];
                for (int i = 0; i < 4; i++) {
                    pieces[i] = DesktopImage.jpegStrip(image, i, quality);
                }
                synchronized (writeLock) { // the 4 pieces go out back to back
                    for (int i = 0; i < 4; i++) {
                        send(Wire.frame(pieces[i].length, width, height, 0, DesktopImage.strip(height, i),
                                width, DesktopImage.strip(height, i + 1), quality, true), pieces[i]);
                    }
                }
            } else {
                byte[] jpeg = DesktopImage.jpeg(image, quality);
                send(Wire.frame(jpeg.length, width, height, 0, 0, width, height, quality, false), jpeg);
            }
            server.countFrame();
            frame++;
            long ackWait = System.currentTimeMillis() + ACK_TIMEOUT_MS;
            boolean acked = false;
            while (!closed && pendingDisconnect == null && !acked && System.currentTimeMillis() < ackWait) {
                acked = acks.tryAcquire(100, TimeUnit.MILLISECONDS);
            }
            if (!acked && !closed && pendingDisconnect == null && (++ackTimeouts <= 3 || ackTimeouts % 20 == 0)) {
                server.log(label + ": no FLOW_CONTROL_ACK for frame " + (frame - 1) + " within " + ACK_TIMEOUT_MS
                        + " ms (" + ackTimeouts + " so far); sending the next frame anyway");
            }
            long sleep = now + frameInterval - System.currentTimeMillis();
            if (sleep > 0) {
                Thread.sleep(sleep);
            }
        }
    }

    private void audioLoop() throws IOException, InterruptedException {
        server.log(label + ": streaming a 440 Hz tone, PCM s16le stereo " + AUDIO_RATE + " Hz, "
                + AUDIO_CHUNK_FRAMES * 4 + "-byte AUDIO packets");
        long sample = 0;
        long next = System.nanoTime();
        while (!closed) {
            byte[] pcm = new byte[AUDIO_CHUNK_FRAMES * 4];
            for (int i = 0; i < AUDIO_CHUNK_FRAMES; i++, sample++) {
                short v = (short) (Math.sin(2 * Math.PI * 440 * sample / AUDIO_RATE) * 6000);
                for (int ch = 0; ch < 2; ch++) {
                    pcm[i * 4 + ch * 2] = (byte) v;
                    pcm[i * 4 + ch * 2 + 1] = (byte) (v >> 8);
                }
            }
            send(Wire.audio(pcm.length), pcm);
            server.countAudio();
            next += AUDIO_CHUNK_FRAMES * 1_000_000_000L / AUDIO_RATE;
            long sleepNs = next - System.nanoTime();
            if (sleepNs > 0) {
                TimeUnit.NANOSECONDS.sleep(sleepNs);
            }
        }
    }

    void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        server.log(label + ": session closed");
    }
}
