package ph.dorrorex.httpwww.dorrorex;

import android.view.KeyEvent;

import java.nio.ByteBuffer;

/**
 * Builds keyboard input packets: [8] Android key code (0 in a Unicode packet), [12] flags (0 down,
 * 2 up, 32768 toggle key, 65536 on-screen keyboard), [16] Unicode code point (0 in a key packet),
 * [20] 1 while caps lock is on. It also tracks the caps lock state the remote side last saw.
 */
public class MessageBuilder {

    private boolean active = false;

    private ByteBuffer buildPacket(int keyCode, int flags, int codePoint) {
        PacketBuffer packet = new PacketBuffer();
        packet.setHeaderType(ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_KEYBOARD);
        packet.setPayloadLength(0);
        packet.setStride(keyCode);
        packet.setEncoding(flags);
        packet.setColorDepth(codePoint);
        packet.setWidth(active ? 1 : 0);

        return ByteBuffer.wrap(packet.getBytes());
    }

    /**
     * A key packet for an Android key code with the given flags.
     */
    public ByteBuffer buildMoveMessage(int keyCode, int flags) {
        return buildPacket(keyCode, flags, 0);
    }

    /**
     * A Unicode packet for one character typed on the on-screen keyboard. Returns null for a code
     * point that is not valid.
     */
    public ByteBuffer buildButtonMessage(int codePoint) {
        if (codePoint <= 0 || !Character.isValidCodePoint(codePoint)) {
            return null;
        }
        return buildPacket(0, 65536, codePoint);
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Keys that Android must handle as well: they are sent and then passed on (back, volume, focus
     * navigation), and while the FAB menu is open they go to the popup only.
     */
    public static boolean isSupportedType(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Keys that an on-screen keyboard sends as key events rather than as text.
     */
    public static boolean isPairType(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Lock keys: they are sent once, on key-up, as a toggle.
     */
    public static boolean isSingleType(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAPS_LOCK:
            case KeyEvent.KEYCODE_NUM_LOCK:
            case KeyEvent.KEYCODE_SCROLL_LOCK:
                return true;
            default:
                return false;
        }
    }
}
