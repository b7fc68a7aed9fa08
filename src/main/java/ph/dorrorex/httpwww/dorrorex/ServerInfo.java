/*
 * Wraps a raw server record and reads or writes its fields in place at fixed little-endian
 * positions. The record holds a UTF-16LE name in bytes 0-255, an IPv4 address at 256, a port at
 * 260, an OS type at 264 and a flags word at 280. It is either built locally into a fresh 308-byte
 * array or wrapped around bytes received from the network. Flag bits answer the capability
 * questions, and the display label combines the name with an OS name for fully compatible servers.
 */
package ph.dorrorex.httpwww.dorrorex;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class ServerInfo implements Serializable
{
    private byte[] data;
    /**
     * Left at 0, so the name fills the first 256 bytes.
     */
    private static int nameOffset;
    private static int addressOffset = 256;
    private static int portOffset = 260;
    private static int osTypeOffset = 264;
    private static int flagsOffset = 280;

    /**
     * The OS type and flags stay zero. If the address cannot be resolved, bytes 256-259 stay zero
     * too.
     */
    public ServerInfo(String name, int port, String address) {
        this.data = new byte[308];
        this.setName(name);
        this.setPort(port);
        this.setAddress(address);
    }

    /**
     * Any lookup failure, including an unknown host name, gives null instead of an exception.
     */
    private InetAddress resolveAddress(String address) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(address);
        } catch (Exception e) {
            inetAddress = null;
        }

        return inetAddress;
    }

    public boolean offersAudio() {
        return (this.getFlags() & 8L) == 8L;
    }

    public boolean isSessionActive() {
        return (this.getFlags() & 16L) == 16L;
    }

    /**
     * True only when bits 1 and 2 are both set; a value with just one of them does not count.
     */
    public boolean isFullyCompatible() {
        return (this.getFlags() & 3L) == 3L;
    }

    /**
     * Flag bit 4 marks a server that asks for a PIN (TLS-PSK).
     */
    public boolean isSecure() {
        return (this.getFlags() & 4L) == 4L;
    }

    /**
     * For example, bytes 50 00 43 00 00 00 stop the copy at index 4 and give "PC". The stop test
     * runs only at even indexes above 0, so a zero first code unit is copied and later removed by
     * trim, together with the zero padding.
     */
    public String getName() {
        byte[] nameBytes = new byte[256];

        int index;
        // copy the UTF-16LE name up to its terminating zero (a code unit whose two bytes are 0)
        for(index = 0; index < 256; ++index) {
            if (this.data[index] == 0 && index != 0 && index % 2 == 0 && this.data[index + 1] == 0) {
                break;
            }

            nameBytes[index] = this.data[index];
        }

        return (new String(nameBytes, Charset.forName("UTF-16LE"))).trim();
    }

    public InetAddress getAddress() {
        InetAddress inetAddress;
        try {
            byte[] addressBytes = BigInteger.valueOf(LittleEndianBuffers.readUnsignedInt(ByteBuffer.wrap(this.data, addressOffset, 4))).toByteArray();
            // drop the sign byte BigInteger adds for values with the high bit set
            if (addressBytes.length == 5) {
                addressBytes = Arrays.copyOfRange(addressBytes, 1, addressBytes.length);
            }

            inetAddress = InetAddress.getByAddress(addressBytes);
        } catch (Exception e) {
            inetAddress = null;
        }

        return inetAddress;
    }

    public String getHostAddress() {
        // Gives an empty string when no address can be built.
        return this.getAddress() == null ? "" : this.getAddress().getHostAddress();
    }

    public ProtocolConstants.ServerOsType getOsType() {
        ProtocolConstants.ServerOsType osType;
        switch(LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, osTypeOffset, 4))) {
            case 0:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_UNKNOWN;
                break;
            case 1:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_R2_2008;
                break;
            case 2:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_7;
                break;
            case 3:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_2012;
                break;
            case 4:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_8_0;
                break;
            case 5:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_R2_2012;
                break;
            case 6:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_8_1;
                break;
            case 7:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_2016;
                break;
            case 8:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_10;
                break;
            case 9:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_2022;
                break;
            case 10:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_11;
                break;
            case 11:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_MACOS;
                break;
            default:
                osType = ProtocolConstants.ServerOsType.PROTOCOL_SPCDSK_NET_SMPL_SERVER_OS_TYPE_MAX;
        }

        return osType;
    }

    public long getFlags() {
        return LittleEndianBuffers.readUnsignedInt(ByteBuffer.wrap(this.data, flagsOffset, 4));
    }

    public String getDisplayLabel() {
        // The OS name is added in parentheses only when osTypeName returns a non-empty string and
        // both compatibility bits (value 3) are set; otherwise the bare name is returned.
        return AndroidUtil.osTypeName(this.getOsType()).equals("") ? this.getName() : (3L != (3L & this.getFlags()) ? this.getName() : this.getName() + " (" + AndroidUtil.osTypeName(this.getOsType()) + ")");
    }

    public void setName(String name) {
        LittleEndianBuffers.writeUtf16String(ByteBuffer.wrap(this.data, nameOffset, 256), name);
    }

    /**
     * An unresolvable address leaves bytes 256-259 unchanged. Otherwise the name is resolved a
     * second time and only its first four bytes are used, so an IPv6 result is cut to its leading
     * bytes.
     */
    public void setAddress(String address) {
        if (this.resolveAddress(address) == null) {
        } else {
            byte[] addressBytes = this.resolveAddress(address).getAddress();
            // pack the first four address bytes big-endian into one value
            long packedAddress = (long)((addressBytes[0] & 255) << 24) + (long)((addressBytes[1] & 255) << 16) + (long)((addressBytes[2] & 255) << 8) + (long)(addressBytes[3] & 255);
            // readUnsignedInt in getAddress reads this value back, so the round trip keeps the
            // octet order.
            LittleEndianBuffers.writeUnsignedInt(ByteBuffer.wrap(this.data, addressOffset, 4), packedAddress);
        }
    }

    public void setPort(int port) {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, portOffset, 4), port);
    }

    /**
     * Uses the given array itself, not a copy. The flags reach byte 283, so reading them from a
     * shorter array throws.
     */
    public ServerInfo(byte[] data) {
        this.data = data;
    }
}
