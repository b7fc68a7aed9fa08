/*
 * Builds the binary packets the client sends to the server, each returned as a ByteBuffer:
 * identification packets for the audio and display-monitor clients, a monitor header, and several
 * small control packets. Every builder fills a fresh PacketBuffer's fields and takes its bytes.
 * The two identification packets also append session key bytes built from the stored UUID.
 * Settings come from the AppSettings singleton. Several enum values travel as their ordinals, so
 * reordering those enums changes what is sent.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;

import java.nio.ByteBuffer;

public abstract class PacketFactory {

    /**
     * Builds the audio client's identification: a header that declares a 334-byte payload and the
     * Android OS type, followed by session key bytes derived from the stored UUID.
     */
    public static ByteBuffer buildIdentificationPacket() {
        AppSettings settings = AppSettings.getInstance();
        PacketBuffer psPacketBuffer = new PacketBuffer();
        psPacketBuffer.setHeaderType( ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION);
        psPacketBuffer.setPayloadLength( 334 );
        psPacketBuffer.setSampleHeight( 4 );
        psPacketBuffer.setSamplePitch( 8 );
        psPacketBuffer.setClientType( ProtocolConstants.ClientType.PROTOCOL_SPCDSK_SMPL_CLIENT_TYPE_AUDIO );
        psPacketBuffer.setOsType( ProtocolConstants.OsType.PROTOCOL_SPCDSK_SMPL_OS_TYPE_ANDROID );
        SessionKeyBuilder sessionKeyBuilder = new SessionKeyBuilder( settings.getUuid() );
        // getBytes and buildKeyBytes are each called twice, so both must return arrays of the same
        // length on every call, or the puts overflow the buffer. After the puts, the buffer's
        // position sits at its end, unlike the wrapped buffers the other builders return, so the
        // caller must flip or rewind it before reading.
        ByteBuffer byteBuffer = ByteBuffer.allocate( psPacketBuffer.getBytes().length + sessionKeyBuilder.buildKeyBytes().length );
        byteBuffer.put( psPacketBuffer.getBytes() );
        byteBuffer.put( sessionKeyBuilder.buildKeyBytes() );
        return byteBuffer;
    }

    /**
     * The disconnect reason travels in bytes 8-11.
     */
    public static ByteBuffer buildDisconnectPacket( int disconnectReason ) {
        PacketBuffer psPacketBuffer = new PacketBuffer();
        psPacketBuffer.setHeaderType( ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_DISCONNECT);
        psPacketBuffer.setPayloadLength( 0 );
        psPacketBuffer.setDisconnectReason( disconnectReason );
        return ByteBuffer.wrap( psPacketBuffer.getBytes() );
    }

    /**
     * Uses the same layout as the audio identification but for the display-monitor client, adding
     * codec, chroma, quality, license, frame rate and the saved screen size. The activity is used
     * only to show a toast when H.264 is replaced.
     */
    public static ByteBuffer buildMonitorIdentificationPacket( boolean referenceDimensions, Activity activity ) {
        AppSettings settings = AppSettings.getInstance();
        PacketBuffer psPacketBuffer = new PacketBuffer();

        psPacketBuffer.setHeaderType( ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION);
        psPacketBuffer.setPayloadLength( 334 );
        psPacketBuffer.setSampleHeight( 4 );
        psPacketBuffer.setSamplePitch( 8 );
        psPacketBuffer.setClientType( ProtocolConstants.ClientType.PROTOCOL_SPCDSK_SMPL_CLIENT_TYPE_DISPLAY_MONITOR);
        psPacketBuffer.setOsType( ProtocolConstants.OsType.PROTOCOL_SPCDSK_SMPL_OS_TYPE_ANDROID );
        psPacketBuffer.setCompressionType( ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG);
        psPacketBuffer.setChromaFormat( settings.getChromaSubsampling() );
        // A non-positive compression setting is sent as 1. For example, 0 or -5 become 1, while 80
        // stays 80.
        psPacketBuffer.setTargetValue( settings.getImageCompression() <= 0 ? 1 : settings.getImageCompression() );

        // H.264 is not available for every resolution; fall back to MJPEG and tell the user
        if( ( settings.getCompressionType() == ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_H264 ||
                settings.getCompressionType() == ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_CHOOSE_BEST ) &&
                !AndroidUtil.isAvcSizeSupported( settings.getSavedWidth(), settings.getSavedHeight() ) ) {
            // The codec travels as an enum ordinal, so the CompressionType order is part of the
            // wire format. CHOOSE_BEST is replaced by MJPEG as well as H264 when the saved size
            // fails the check.
            psPacketBuffer.setCompressionValue( (short) ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG.ordinal() );
            AndroidUtil.showToastOnUiThread(
                    activity,
                    settings.getSavedWidth() + " x " + settings.getSavedHeight() + ": " + activity.getString( R.string.h264_resolution_unsupported ),
                    0 );
        } else {
            psPacketBuffer.setCompressionValue( (short) settings.getCompressionType().ordinal() );
        }

        psPacketBuffer.setSourceValue( (short) 1 );
        // The license ordinal from getLicenseType goes into the refresh-rate field, and the frame
        // rate setting goes into the server-flags field.
        psPacketBuffer.setRefreshRate( getLicenseType( settings ) );
        psPacketBuffer.setServerFlags( settings.getFps() );

        // referenceDimensions selects port value 6; otherwise 4 is sent.
        if( referenceDimensions )
            psPacketBuffer.setPortValue( (short) 6 );
        else
            psPacketBuffer.setPortValue( (short) 4 );

        // Only slot 0 of each nine-entry array is filled: the width in the first array and the
        // height in the second. For example, 1920 x 1080 gives {1920, 0, ...} and {1080, 0, ...}.
        int[] panel1 = new int[9];
        int[] panel2 = new int[9];
        panel1[0] = settings.getSavedWidth();
        panel2[0] = settings.getSavedHeight();

        psPacketBuffer.setScale( 1 );
        psPacketBuffer.setMatrix( panel1 );
        psPacketBuffer.setMatrixEnd( panel2 );

        SessionKeyBuilder sessionKeyBuilder = new SessionKeyBuilder( settings.getUuid() );

        ByteBuffer byteBuffer = ByteBuffer.allocate( psPacketBuffer.getBytes().length + sessionKeyBuilder.buildKeyBytes().length );
        byteBuffer.put( psPacketBuffer.getBytes() );
        byteBuffer.put( sessionKeyBuilder.buildKeyBytes() );
        return byteBuffer;
    }

    /**
     * Repeats the monitor identification fields, but declares a zero payload length, appends no
     * session key, and shows no toast when H.264 is replaced by MJPEG.
     */
    public static ByteBuffer buildMonitorHeaderPacket( boolean referenceDimensions ) {
        AppSettings settings = AppSettings.getInstance();
        PacketBuffer psPacketBuffer = new PacketBuffer();

        psPacketBuffer.setHeaderType( ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION );
        psPacketBuffer.setPayloadLength( 0 );
        psPacketBuffer.setSampleHeight( 4 );
        psPacketBuffer.setSamplePitch( 8 );
        psPacketBuffer.setClientType( ProtocolConstants.ClientType.PROTOCOL_SPCDSK_SMPL_CLIENT_TYPE_DISPLAY_MONITOR );
        psPacketBuffer.setOsType( ProtocolConstants.OsType.PROTOCOL_SPCDSK_SMPL_OS_TYPE_ANDROID);
        psPacketBuffer.setCompressionType( ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG);
        psPacketBuffer.setChromaFormat( settings.getChromaSubsampling() );
        psPacketBuffer.setTargetValue( settings.getImageCompression() <= 0 ? 1 : settings.getImageCompression() );

        if( ( settings.getCompressionType() == ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_H264 ||
                    settings.getCompressionType() == ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_CHOOSE_BEST ) &&
                !AndroidUtil.isAvcSizeSupported( settings.getSavedWidth(), settings.getSavedHeight() ) )
            psPacketBuffer.setCompressionValue( (short) ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG.ordinal() );
        else
            psPacketBuffer.setCompressionValue( (short) settings.getCompressionType().ordinal() );

        psPacketBuffer.setSourceValue( (short) 1 );
        psPacketBuffer.setRefreshRate( getLicenseType( settings ) );
        psPacketBuffer.setServerFlags( settings.getFps() );

        if( referenceDimensions )
            psPacketBuffer.setPortValue( (short) 6 );
        else
            psPacketBuffer.setPortValue( (short) 4 );

        int[] panel1 = new int[9];
        int[] panel2 = new int[9];
        panel1[0] = settings.getSavedWidth();
        panel2[0] = settings.getSavedHeight();

        psPacketBuffer.setScale( 1 );
        psPacketBuffer.setMatrix( panel1 );
        psPacketBuffer.setMatrixEnd( panel2 );

        return ByteBuffer.wrap( psPacketBuffer.getBytes() );
    }

    public static ByteBuffer buildRotationPacket( int rotation ) {
        PacketBuffer psPacketBuffer = new PacketBuffer();
        // Only the header type, a zero payload length and the rotation are set; all other fields
        // stay as a new PacketBuffer has them.
        psPacketBuffer.setHeaderType( ProtocolConstants.HeaderType.PROTOCOL_DORROREX_ROTATION);
        psPacketBuffer.setPayloadLength( 0 );
        psPacketBuffer.setRotation( rotation );
        return ByteBuffer.wrap( psPacketBuffer.getBytes() );
    }

    public static ByteBuffer buildFlowControlAckPacket() {
        PacketBuffer psPacketBuffer = new PacketBuffer();
        // A header-only packet with no payload and no further fields set.
        psPacketBuffer.setHeaderType(ProtocolConstants.HeaderType.PROTOCOL_DORROREX_FRAMEBUFFER_FLOW_CONTROL_ACK);
        psPacketBuffer.setPayloadLength( 0 );
        return ByteBuffer.wrap( psPacketBuffer.getBytes() );
    }

    private static int getLicenseType( AppSettings settings ) {
        // A preferred display index of 0 or more picks the business Android license, and a
        // negative one picks noncommercial basic; for example, -1 gives NONCOMMERCIAL_BASIC. The
        // ordinal is returned, so the LicenseType order is part of the wire format.
        return (settings.getPreferredDisplayIndex() >= 0 ?
                ProtocolConstants.LicenseType.PROTOCOL_SPCDSK_LICENSE_TYPE_BUSINESS_ANDROID :
                ProtocolConstants.LicenseType.PROTOCOL_SPCDSK_LICENSE_TYPE_NONCOMMERCIAL_BASIC).ordinal();
    }

    public static ByteBuffer buildPingPacket() {
        PacketBuffer psPacketBuffer = new PacketBuffer();
        psPacketBuffer.setHeaderType( ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_PING);
        psPacketBuffer.setPayloadLength( 0 );
        // The echo-reply option ordinal travels in bytes 12-15.
        psPacketBuffer.setPingOption( ProtocolConstants.PingOption.SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_ECHO_REPLY.ordinal() );
        return ByteBuffer.wrap( psPacketBuffer.getBytes() );
    }

    public static ByteBuffer buildDisplaySettingsPacket( ProtocolConstants.StreamState streamState ) {
        PacketBuffer psPacketBuffer = new PacketBuffer();
        psPacketBuffer.setHeaderType( ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_DISPLAY_SETTINGS);
        psPacketBuffer.setPayloadLength( 0 );
        // The stream state travels as its ordinal, so the enum order is part of the
        // wire format.
        psPacketBuffer.setStreamState( streamState.ordinal() );
        return ByteBuffer.wrap( psPacketBuffer.getBytes() );
    }
}
