/*
 * Reads and writes little-endian values through a ByteBuffer's relative get and put, so each call
 * advances the buffer's position. Every method first sets the buffer's byte order to
 * little-endian, and that order stays on the caller's buffer afterwards.
 */
package ph.dorrorex.httpwww.dorrorex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public abstract class LittleEndianBuffers {
    public static long readUnsignedInt(final ByteBuffer raw) {
        raw.order(ByteOrder.LITTLE_ENDIAN);
        final long value = (long) raw.getInt();
        // Masking undoes sign extension: the bytes FF FF FF FF read as -1 and return 4294967295.
        return value & 0xFFFFFFFFL;
    }

    public static int readInt(final ByteBuffer raw) {
        raw.order(ByteOrder.LITTLE_ENDIAN);
        return raw.getInt();
    }

    public static void writeFloat(final ByteBuffer raw, final float val) {
        raw.order(ByteOrder.LITTLE_ENDIAN);
        raw.putFloat(val);
    }

    public static void writeShort(final ByteBuffer raw, final short val) {
        raw.order(ByteOrder.LITTLE_ENDIAN);
        raw.putShort(val);
    }

    public static void writeByte(final ByteBuffer raw, final byte val) {
        raw.order(ByteOrder.LITTLE_ENDIAN);
        raw.put(val);
    }

    /**
     * Only the low 32 bits are kept, so 4294967295 writes FF FF FF FF and 4294967301 wraps to 5.
     */
    public static void writeUnsignedInt(final ByteBuffer raw, final long val) {
        raw.order(ByteOrder.LITTLE_ENDIAN);
        final long longValue = val & 0xFFFFFFFFL; // ensure 32bit range
        final int value = (int) longValue;        // cast to signed int 32bit
        raw.putInt(value);
    }

    public static void writeInt(final ByteBuffer raw, final int val) {
        raw.order(ByteOrder.LITTLE_ENDIAN);
        raw.putInt(val);
    }

    /**
     * Writes two bytes per UTF-16 unit, with no byte order mark, length prefix or terminator; "A"
     * becomes 41 00. Too little room throws BufferOverflowException.
     */
    public static void writeUtf16String(final ByteBuffer raw, final String strToStore) {
        raw.order(ByteOrder.LITTLE_ENDIAN);
        final Charset utf16Cs = Charset.forName("UTF-16LE");
        raw.put(strToStore.getBytes(utf16Cs));
    }

}
