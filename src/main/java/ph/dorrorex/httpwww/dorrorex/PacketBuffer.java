/*
 * Holds one 128-byte little-endian protocol packet and gives typed setters and getters. Each of
 * them wraps a slice of the array in a ByteBuffer and passes it to LittleEndianBuffers. Enum
 * fields are stored as ordinals and read back through switches on fixed numbers, with unknown
 * numbers mapping to a MAX constant, or to 4:2:0 for chroma. Nothing tracks which fields are set.
 * An outgoing packet is filled and then sent via getBytes, and a received one is loaded with
 * setBytes and read.
 */
package ph.dorrorex.httpwww.dorrorex;

import java.nio.ByteBuffer;

/**
 * Fixed 128-byte packet, read and written in place at fixed byte positions. Several accessors
 * share a position, so the last write wins. Bytes 8-11 are written by setDisconnectReason,
 * setBitDepth, setStride, setCursorPosition, setSampleHeight, setRotation, setStreamState and
 * setChecksum. Bytes 12-15 are written by setFrameWidth, setEncoding, setCursorShape,
 * setPingOption, setSamplePitch and setFlagsWord.
 */
public class PacketBuffer {

    /**
     * Byte positions within the array. Accessors use them by value, and a field's name does not
     * always match the accessor using it; for example setFrameWidth writes at heightOffset, byte
     * 12.
     */
    private static int chromaSubsamplingOffset = 44;
    private static int displayIndexOffset = 48;
    private static int serverFlagsOffset = 64;
    private static int displayCountOffset = 8;
    private static int monitorCountOffset = 8;
    private static int frameWidthOffset = 8;
    private static int frameHeightOffset = 12;
    private static int bitDepthOffset = 16;
    private static int refreshRateOffset = 20;
    private static int colorDepthOffset = 24;
    private static int widthOffset = 8;
    private static int heightOffset = 12;
    private static int stride = 16;
    private static int encodingOffset = 20;
    private static int qualityOffset = 8;
    private static int gammaOffset = 12;
    private static int contrastOffset = 16;
    private static int reserved3Offset = 20;
    private static int cursorPositionOffset = 24;
    private static int cursorShapeOffset = 28;
    private static int cursorVisibleOffset = 32;
    private static int monitorRectsOffset = 36;
    private static int sampleWidthOffset = 8;
    private static int sampleHeightOffset = 12;
    private static int samplePitchOffset = 16;
    private static int sampleSizeOffset = 20;
    private static int scaleOffset = 32;
    private static int headerType = 0;
    private static int rotationOffset = 36;
    private static int version = 4;
    private static int flipOffset = 39;
    private static int sequenceOffset = 8;
    private static int timestampOffset = 12;
    private static int sessionIdOffset = 12;
    private static int sizeOffset = 8;
    private static int payloadTypeOffset = 16;
    private static int hostAddressOffset = 8;
    private static int compressionOffset = 20;
    private static int sourceOffset = 24;
    private static int targetOffset = 28;
    private static int flagsWordOffset = 32;
    private static int checksumOffset = 36;
    private static int portOffset = 38;
    private static int reserved1Offset = 44;
    private static int reserved2Offset = 46;
    private static int lengthOffset = 48;
    private static int matrixOffset = 52;
    private static int matrixEndOffset = 88;
    private static int extraDataOffset = 124;
    private static int magicOffset = 8;
    private static int majorVersionOffset = 12;
    private static int minorVersionOffset = 16;

    private static int statusOffset = 24;
    private static int errorOffset = 28;
    private static int resultOffset = 32;
    private static int countOffset = 36;
    private static int timeOffset = 40;

    /**
     * Every accessor works on this array. setBytes replaces it and getBytes hands it out, so the
     * caller and this object share it.
     */
    private byte[] data = new byte[128];

    public PacketBuffer()
    {
    }

    public void setPayloadLength(int payloadLength)
    {
        // Writes bytes 4-7, the same bytes getPayloadLength reads.
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, version, 4), payloadLength);
    }

    public void setDisconnectReason(int disconnectReason)
    {
        // Writes bytes 8-11 as unsigned; getDisconnectReason reads them back.
        LittleEndianBuffers.writeUnsignedInt(ByteBuffer.wrap(this.data, hostAddressOffset, 4), (long)disconnectReason);
    }

    public void setServerFlags(short serverFlags)
    {
        // Short at bytes 44-45, the low half of the int that getChromaSubsamplingType reads at
        // 44-47.
        LittleEndianBuffers.writeShort(ByteBuffer.wrap(this.data, reserved1Offset, 2), serverFlags);
    }

    public void setHeaderType(ProtocolConstants.HeaderType type)
    {
        // Stores the enum's ordinal in bytes 0-3. getHeaderType decodes by fixed numbers, so it
        // returns the same constant only if that constant's ordinal equals its case number.
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, headerType, 4), type.ordinal());
    }

    public void setDisplayCount(int displayCount)
    {
        // Bytes 16-19, also written by setColorDepth, setCursorVisible, setReserved1 and
        // setClientType, and read by getPitch.
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, stride, 4), displayCount);
    }

    public void setFrameWidth(int frameWidth)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, heightOffset, 4), frameWidth);
    }

    public void setFrameHeight(int frameHeight)
    {
        // Bytes 20-23, shared with setWidth, setOsType, setMonitorRects and setReserved2.
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, encodingOffset, 4), frameHeight);
    }

    public void setBitDepth(int bitDepth)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, widthOffset, 4), bitDepth);
    }

    public void setRefreshRate(int refreshRate)
    {
        // Bytes 124-127, the last four of the packet, right after setMatrixEnd's range.
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, extraDataOffset, 4), refreshRate);
    }

    public void setColorDepth(int colorDepth)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, bitDepthOffset, 4), colorDepth);
    }

    public void setWidth(int width)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, refreshRateOffset, 4), width);
    }

    public void setHeight(int height)
    {
        // Bytes 24-27, shared with setPort's two shorts and setCompressionType, and read by
        // getUpdateLeft.
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, colorDepthOffset, 4), height);
    }

    public void setStride(int stride)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, frameWidthOffset, 4), stride);
    }

    public void setEncoding(int encoding)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, frameHeightOffset, 4), encoding);
    }

    public void setOsType(ProtocolConstants.OsType osType)
    {
        // Ordinal at bytes 20-23.
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, compressionOffset, 4), osType.ordinal());
    }

    public void setGamma(int gamma)
    {
        // The cast keeps the low eight bits, so 300 becomes 44. The value goes into byte 36 alone,
        // the first byte of getUpdateBottom's int and of monitor rect 0.
        LittleEndianBuffers.writeByte(ByteBuffer.wrap(this.data, rotationOffset, 1), (byte)gamma);
    }

    public void setContrast(int contrast)
    {
        // One byte at 39, inside the 36-39 range read by getUpdateBottom; the value is cut to
        // eight bits as in setGamma.
        LittleEndianBuffers.writeByte(ByteBuffer.wrap(this.data, flipOffset, 1), (byte)contrast);
    }

    public void setScaleFloat(float scale)
    {
        // Float bits at bytes 32-35, shared with setSize and setTargetValue, and read by
        // getUpdateRight.
        LittleEndianBuffers.writeFloat(ByteBuffer.wrap(this.data, scaleOffset, 4), scale);
    }

    public void setCursorPosition(int pos)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, sampleWidthOffset, 4), pos);
    }

    public void setCursorShape(int cursorShape)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, sampleHeightOffset, 4), cursorShape);
    }

    public void setCursorVisible(float cursorVisible)
    {
        // Written as float bits, so getPitch, which reads the same bytes, returns the raw bit
        // pattern, not the number.
        LittleEndianBuffers.writeFloat(ByteBuffer.wrap(this.data, samplePitchOffset, 4), cursorVisible);
    }

    public void setMonitorRects(float monitorRects)
    {
        LittleEndianBuffers.writeFloat(ByteBuffer.wrap(this.data, sampleSizeOffset, 4), monitorRects);
    }

    public void setPingOption(long pingOption)
    {
        // Writes bytes 12-15 as unsigned; getPingOption reads them back.
        LittleEndianBuffers.writeUnsignedInt(ByteBuffer.wrap(this.data, timestampOffset, 4), pingOption);
    }

    public void setSampleHeight(int sampleHeight)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, sequenceOffset, 4), sampleHeight);
    }

    public void setSamplePitch(int samplePitch){
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, sessionIdOffset, 4), samplePitch);
    }

    /**
     * Nine ints fill bytes 52-87. An array shorter than nine throws ArrayIndexOutOfBoundsException
     * after the earlier entries are already written. Entry 3 lands on bytes 64-67, which
     * getFragmentFlag reads.
     */
    public void setMatrix(int[] matrix)
    {
        int offset = matrixOffset;

        for(int index = 0; index < 9; ++index) {
            LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, offset, 4), matrix[index]);
            offset += 4;
        }

    }

    public byte[] getBytes()
    {
        return this.data;
    }

    /**
     * Same layout at bytes 88-123, ending exactly where setRefreshRate's bytes begin.
     */
    public void setMatrixEnd(int[] matrix)
    {
        int offset = matrixEndOffset;

        for(int index = 0; index < 9; ++index) {
            LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, offset, 4), matrix[index]);
            offset += 4;
        }

    }

    /**
     * Reads bytes 40-43; values 0-5 map to constants in order, and anything else gives the MAX
     * constant.
     */
    public ProtocolConstants.CompressionType getCompression()
    {
        int value = LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, timeOffset, 4));
        ProtocolConstants.CompressionType compressionType;
        switch (value) {
            case 0:
                compressionType = ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_OFF;
                break;
            case 1:
                compressionType = ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_YUV_PLAIN;
                break;
            case 2:
                compressionType = ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_UNUSED_01;
                break;
            case 3:
                compressionType = ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG;
                break;
            case 4:
                compressionType = ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_H264;
                break;
            case 5:
                compressionType = ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_CHOOSE_BEST;
                break;
            default:
                compressionType = ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_MAX;
        }

        return compressionType;
    }

    public void setScale(int scale)
    {
        // Bytes 48-51, the same bytes getQuality reads.
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, lengthOffset, 4), scale);
    }

    public int getPayloadLength()
    {
        // Reads bytes 4-7, where setPayloadLength writes.
        return LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, version, 4));
    }

    public void setRotation(int rotation)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, monitorCountOffset, 4), rotation);
    }

    public int getDisconnectReason()
    {
        // The unsigned read is cast back to int, which keeps its low 32 bits.
        return (int)LittleEndianBuffers.readUnsignedInt(ByteBuffer.wrap(this.data, hostAddressOffset, 4));
    }

    public void setStreamState(int streamState)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, sizeOffset, 4), streamState);
    }

    public int getFragmentFlag()
    {
        // Bytes 64-67, inside setMatrix's range.
        return LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, serverFlagsOffset, 4));
    }

    public void setTimestamp(int timestamp)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, cursorShapeOffset, 4), timestamp);
    }

    public int getImageHeight()
    {
        return LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, majorVersionOffset, 4));
    }

    /**
     * Entry n starts at byte 36 + 12n; for n = 2 that is bytes 60-71. Entries 0-6 fit, and entry 6
     * ends at byte 119. Entry 7 would need bytes up to 131, so after its two ints are written the
     * first short throws IndexOutOfBoundsException. Entry 0 covers 36-47, the bytes of setGamma,
     * setContrast and the chroma int. Flags and pointer id are cut to 16 bits.
     */
    public void setMonitorRect(int number, DisplayRect displayRect)
    {
        int baseOffset = monitorRectsOffset;
        // each rect entry takes 12 bytes: two ints and two shorts
        int offset = baseOffset + number * 12;
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, offset, 4), displayRect.getX());
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, offset + 4, 4), displayRect.getY());
        LittleEndianBuffers.writeShort(ByteBuffer.wrap(this.data, offset + 8, 2), (short)displayRect.getFlags());
        LittleEndianBuffers.writeShort(ByteBuffer.wrap(this.data, offset + 10, 2), (short)displayRect.getPointerId());
    }

    public int getPitch()
    {
        return LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, minorVersionOffset, 4));
    }

    public void setSize(int size)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, cursorVisibleOffset, 4), size);
    }


    /**
     * Bytes 8-11, the range that the setters listed in the class comment write.
     */
    public int getImageWidth()
    {
        return LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, magicOffset, 4));
    }

    /**
     * Two shorts at bytes 24-25 and 26-27, each cut to 16 bits; for example 70000 is stored as
     * 4464.
     */
    public void setPort(int first, int second)
    {
        LittleEndianBuffers.writeShort(ByteBuffer.wrap(this.data, cursorPositionOffset, 2), (short)first);
        LittleEndianBuffers.writeShort(ByteBuffer.wrap(this.data, cursorPositionOffset + 2, 2), (short)second);
    }

    /**
     * Only the raw values 0-4, 6, 8 and 14 are recognised; 5, 7 and any other value give the MAX
     * constant. getHeaderTypeValue returns the raw number instead.
     */
    public ProtocolConstants.HeaderType getHeaderType() {
        int value = LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, headerType, 4));
        ProtocolConstants.HeaderType type;
        switch (value) {
            case 0:
                type = ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION;
                break;
            case 1:
                type = ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_PING;
                break;
            case 2:
                type = ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER;
                break;
            case 3:
                type = ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_VISIBILITY;
                break;
            case 4:
                type = ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_DISPLAY_SETTINGS;
                break;
            case 6:
                type = ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_DISPLAY_SETTINGS;
                break;
            case 8:
                type = ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_DISCONNECT;
                break;
            case 14:
                type = ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_AUDIO;
                break;
            default:
                type = ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX;
        }

        return type;
    }

    public void setReserved1(int reserved1)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, contrastOffset, 4), reserved1);
    }

    public int getHeaderTypeValue()
    {
        return LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, headerType, 4));
    }

    public void setReserved2(int reserved2)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, reserved3Offset, 4), reserved2);
    }

    /**
     * Bytes 48-51, written by setScale.
     */
    public int getQuality()
    {
        return LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, displayIndexOffset, 4));
    }

    public void setChecksum(int checksum)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, qualityOffset, 4), checksum);
    }

    /**
     * Reads bytes 44-47, where setServerFlags and setPortValue write shorts. The value 2 and any
     * unlisted value both give 4:2:0.
     */
    public ProtocolConstants.ChromaSubsampling getChromaSubsamplingType()
    {
        int value = LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, chromaSubsamplingOffset, 4));
        ProtocolConstants.ChromaSubsampling chromaFormat;
        switch (value) {
            case 0:
                chromaFormat = ProtocolConstants.ChromaSubsampling.TJSAMP_444;
                break;
            case 1:
                chromaFormat = ProtocolConstants.ChromaSubsampling.TJSAMP_422;
                break;
            case 2:
            default:
                chromaFormat = ProtocolConstants.ChromaSubsampling.TJSAMP_420;
                break;
            case 3:
                chromaFormat = ProtocolConstants.ChromaSubsampling.TJSAMP_GRAY;
                break;
            case 4:
                chromaFormat = ProtocolConstants.ChromaSubsampling.TJSAMP_440;
                break;
            case 5:
                chromaFormat = ProtocolConstants.ChromaSubsampling.TJSAMP_411;
        }

        return chromaFormat;
    }

    public void setFlagsWord(int flagsWord)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, gammaOffset, 4), flagsWord);
    }

    public long getPingOption()
    {
        return LittleEndianBuffers.readUnsignedInt(ByteBuffer.wrap(this.data, timestampOffset, 4));
    }

    /**
     * getUpdateLeft, getUpdateTop, getUpdateRight and getUpdateBottom read consecutive ints at
     * bytes 24, 28, 32 and 36.
     */
    public int getUpdateBottom()
    {
        return LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, countOffset, 4));
    }

    public int getUpdateLeft()
    {
        return LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, statusOffset, 4));
    }

    public int getUpdateRight()
    {
        return LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, resultOffset, 4));
    }

    public int getUpdateTop()
    {
        return LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, errorOffset, 4));
    }

    public int getVisibility()
    {
        return LittleEndianBuffers.readInt(ByteBuffer.wrap(this.data, displayCountOffset, 4));
    }

    /**
     * Takes the array as given. An accessor whose bytes lie past the end of a shorter array
     * throws.
     */
    public void setBytes(byte[] bytes)
    {
        this.data = bytes;
    }

    public void setPortValue(short value)
    {
        // Short at bytes 46-47, the high half of getChromaSubsamplingType's int.
        LittleEndianBuffers.writeShort(ByteBuffer.wrap(this.data, reserved2Offset, 2), value);
    }

    public void setClientType(ProtocolConstants.ClientType clientType)
    {
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, payloadTypeOffset, 4), clientType.ordinal());
    }

    public void setCompressionValue(short value)
    {
        // Short starting at byte 36, within the 36-39 range read by getUpdateBottom.
        LittleEndianBuffers.writeShort(ByteBuffer.wrap(this.data, checksumOffset, 4), value);
    }

    public void setSourceValue(short value)
    {
        // Short at bytes 38-39; setContrast also writes byte 39.
        LittleEndianBuffers.writeShort(ByteBuffer.wrap(this.data, portOffset, 2), value);
    }

    public void setTargetValue(int value)
    {
        // Bytes 32-35, shared with setScaleFloat and setSize.
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, flagsWordOffset, 4), value);
    }

    public void setChromaFormat(ProtocolConstants.ChromaSubsampling chromaFormat)
    {
        // Ordinal at bytes 28-31, shared with setTimestamp and read by getUpdateTop.
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, targetOffset, 4), chromaFormat.ordinal());
    }

    public void setCompressionType(ProtocolConstants.CompressionType compressionType)
    {
        // Ordinal at bytes 24-27.
        LittleEndianBuffers.writeInt(ByteBuffer.wrap(this.data, sourceOffset, 4), compressionType.ordinal());
    }
}
