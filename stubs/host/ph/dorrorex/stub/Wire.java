// Stand-in for the display server's protocol layer (the computer side of the app's wire format):
// builds the 128-byte little-endian headers the client reads (DisplayReceiveTask, AudioReceiveTask,
// FrameBufferTask) and decodes the packets it sends (PacketFactory, TouchPacketBuilder,
// InputPacketBuilder, the keyboard MessageBuilder) into one text line each.
package ph.dorrorex.stub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class Wire {
    static final int HEADER = 128;

    // Header types (ProtocolConstants.HeaderType ordinals).
    static final int IDENTIFICATION = 0;
    static final int PING = 1;
    static final int FRAMEBUFFER = 2;
    static final int VISIBILITY = 3;
    static final int DISPLAY_SETTINGS = 4;
    static final int EVT_DISPLAY_SETTINGS = 6;
    static final int FLOW_CONTROL_ACK = 7;
    static final int DISCONNECT = 8;
    static final int ROTATION = 9;
    static final int MOUSE = 10;
    static final int KEYBOARD = 11;
    static final int TOUCH = 12;
    static final int PEN = 13;
    static final int AUDIO = 14;

    // Client types at [16] of the identification (ProtocolConstants.ClientType).
    static final int CLIENT_DISPLAY_MONITOR = 0;
    static final int CLIENT_AUDIO = 3;

    // Ping options at [12] (ProtocolConstants.PingOption).
    static final int PING_ECHO_REQUEST = 1;
    static final int PING_ECHO_REPLY = 2;

    // Compression at [40] of a frame header (ProtocolConstants.CompressionType).
    static final int COMPRESSION_MJPEG = 3;
    static final int COMPRESSION_H264 = 4;
    static final int COMPRESSION_CHOOSE_BEST = 5;

    private Wire() {
    }

    static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    static int i32(byte[] b, int off) {
        return le(b).getInt(off);
    }

    static int u16(byte[] b, int off) {
        return le(b).getShort(off) & 0xFFFF;
    }

    static float f32(byte[] b, int off) {
        return le(b).getFloat(off);
    }

    static byte[] header(int type) {
        byte[] h = new byte[HEADER];
        le(h).putInt(0, type);
        return h;
    }

    static byte[] header(int type, int off8) {
        byte[] h = header(type);
        le(h).putInt(8, off8);
        return h;
    }

    /** VISIBILITY: [8] 1 visible, 0 hidden. */
    static byte[] visibility(boolean visible) {
        return header(VISIBILITY, visible ? 1 : 0);
    }

    /** DISPLAY_SETTINGS: no fields; lets the client send pause/play stream states. */
    static byte[] displaySettings() {
        return header(DISPLAY_SETTINGS);
    }

    /** PING: [12] option, 1 echo request (the client answers), 2 echo reply. */
    static byte[] ping(int option) {
        byte[] h = header(PING);
        le(h).putInt(12, option);
        return h;
    }

    /** DISCONNECT: [8] server reason, 0 graceful, 1 no memory, 2 unspecified, 3/4 H.264 encoder. */
    static byte[] disconnect(int reason) {
        return header(DISCONNECT, reason);
    }

    /**
     * FRAMEBUFFER header as DisplayReceiveTask validates it: [4] payload length, [8] frame width,
     * [12] frame height, [16] pitch, [24..39] update rect left/top/right/bottom, [40] compression,
     * [44] chroma, [48] quality 1..100, [64] fragment flag (1 = one of 4 consecutive pieces).
     */
    static byte[] frame(int length, int width, int height, int left, int top, int right, int bottom,
                        int quality, boolean fragment) {
        byte[] h = header(FRAMEBUFFER);
        ByteBuffer b = le(h);
        b.putInt(4, length);
        b.putInt(8, width);
        b.putInt(12, height);
        b.putInt(16, width * 4);
        b.putInt(24, left);
        b.putInt(28, top);
        b.putInt(32, right);
        b.putInt(36, bottom);
        // In this stub every frame header carries MJPEG compression, a pitch of width times 4 and
        // chroma 2, fixed regardless of the codec the client named in its identification, although
        // the header type also defines H264 (4) and CHOOSE_BEST (5).
        b.putInt(40, COMPRESSION_MJPEG);
        b.putInt(44, 2); // TJSAMP_420, what ImageIO's JPEG writer produces
        b.putInt(48, quality);
        b.putInt(64, fragment ? 1 : 0);
        return h;
    }

    /** AUDIO: [4] length of the PCM s16le stereo 48 kHz bytes that follow. */
    static byte[] audio(int length) {
        byte[] h = header(AUDIO);
        le(h).putInt(4, length);
        return h;
    }

    /** Chars stored as their low byte at even offsets (SessionKeyBuilder), up to the first 0. */
    static String lowByteChars(byte[] b, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to && i < b.length; i += 2) {
            if (b[i] == 0) {
                break;
            }
            s.append((char) (b[i] & 0xFF));
        }
        return s.toString();
    }

    private static String named(int value, String... names) {
        return value >= 0 && value < names.length && !names[value].isEmpty()
                ? value + "(" + names[value] + ")" : Integer.toString(value);
    }

    /** One line with the fields of a packet the client sent. */
    static String decode(byte[] h, byte[] payload) {
        int type = i32(h, 0);
        switch (type) {
            case IDENTIFICATION: {
                StringBuilder s = new StringBuilder("IDENTIFICATION");
                s.append(" client=").append(named(i32(h, 16), "DISPLAY_MONITOR", "WEB_BROWSER", "", "AUDIO"));
                s.append(" os=").append(named(i32(h, 20), "UNKNOWN", "WINDOWS", "UWP", "ANDROID", "IOS"));
                if (i32(h, 16) != CLIENT_AUDIO) {
                    s.append(" compression=").append(i32(h, 24));
                    s.append(" chroma=").append(i32(h, 28));
                    s.append(" quality=").append(i32(h, 32));
                    s.append(" codec=").append(named(u16(h, 36), "", "", "", "MJPEG", "H264", "CHOOSE_BEST"));
                    s.append(" v38=").append(u16(h, 38));
                    s.append(" fps=").append(u16(h, 44));
                    s.append(" v46=").append(u16(h, 46));
                    s.append(" v48=").append(i32(h, 48));
                    s.append(" width=").append(i32(h, 52));
                    s.append(" height=").append(i32(h, 88));
                    s.append(" license=").append(i32(h, 124));
                }
                s.append(" trailer=").append(payload == null ? 0 : payload.length);
                if (payload != null && payload.length >= 334) {
                    s.append(" instance=").append(lowByteChars(payload, 0, 78));
                    s.append(" model=").append(lowByteChars(payload, 78, 334));
                }
                return s.toString();
            }
            case PING:
                return "PING option=" + named(i32(h, 12), "LEGACY", "ECHO_REQUEST", "ECHO_REPLY");
            case EVT_DISPLAY_SETTINGS:
                return "STREAM_STATE state=" + named(i32(h, 8), "UNDEFINED", "PAUSE", "PLAY");
            case FLOW_CONTROL_ACK:
                return "FLOW_CONTROL_ACK";
            case DISCONNECT:
                return "DISCONNECT reason=" + named(i32(h, 8), "GRACEFUL", "H264_INIT_FAILED", "H264_FAILED");
            case ROTATION:
                return "ROTATION orientation=" + named(i32(h, 8), "", "LANDSCAPE", "PORTRAIT",
                        "LANDSCAPE_FLIPPED", "PORTRAIT_FLIPPED");
            case MOUSE:
                return "MOUSE button=" + i32(h, 20);
            case KEYBOARD: {
                int unicode = i32(h, 16);
                return "KEYBOARD keycode=" + i32(h, 8) + " flags=" + i32(h, 12) + " unicode=" + unicode
                        + (unicode > 0 && Character.isValidCodePoint(unicode)
                                ? "('" + new String(Character.toChars(unicode)) + "')" : "")
                        + " caps=" + i32(h, 20);
            }
            case TOUCH: {
                StringBuilder s = new StringBuilder("TOUCH");
                s.append(" x=").append(i32(h, 8)).append(" y=").append(i32(h, 12));
                s.append(" offX=").append(i32(h, 16)).append(" offY=").append(i32(h, 20));
                s.append(" flags=").append(u16(h, 24)).append(" pointer=").append(u16(h, 26));
                s.append(" time=").append(i32(h, 28));
                int extra = i32(h, 32);
                s.append(" extra=").append(extra);
                // 12-byte entries from 36 {int x, int y, u16 flags, u16 pointer} (DisplayRect); at most 7 fit
                for (int i = 0; i < Math.min(extra, 7); i++) {
                    int o = 36 + 12 * i;
                    s.append(" [x=").append(i32(h, o)).append(" y=").append(i32(h, o + 4))
                            .append(" flags=").append(u16(h, o + 8)).append(" pointer=").append(u16(h, o + 10)).append(']');
                }
                return s.toString();
            }
            case PEN:
                return "PEN x=" + f32(h, 16) + " y=" + f32(h, 20) + " offX=" + i32(h, 8) + " offY=" + i32(h, 12)
                        + " pressure=" + f32(h, 32) + " touching=" + h[36] + " hover=" + h[39];
            default:
                return "UNKNOWN type=" + type + " length=" + i32(h, 4);
        }
    }
}
