/*
 * Builds pen and mouse input packets as ByteBuffers wrapping a PacketBuffer's bytes. Pen packets
 * take the mapped point from a TouchEventMapper, plus the offset set at construction or by
 * setOffset. Mouse packets carry only a click flag.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.view.MotionEvent;

import java.nio.ByteBuffer;

public class InputPacketBuilder {

    private int offsetX = 0;
    private int offsetY = 0;

    public ByteBuffer buildPenPacket(TouchEventMapper touchEvent) {
        // Coordinates come from the mapper's stored values, so update() must have run on it first.
        float x = touchEvent.getX();
        float y = touchEvent.getY();

        PacketBuffer packet = new PacketBuffer();
        packet.setHeaderType(ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_PEN);
        packet.setPayloadLength(0);
        // Unlike the pressure packet, the plain pen packet sets contrast to 1.
        packet.setContrast(1);
        packet.setCursorVisible(x);
        packet.setMonitorRects(y);
        packet.setCursorPosition(offsetX);
        packet.setCursorShape(offsetY);

        return ByteBuffer.wrap(packet.getBytes());
    }

    public ByteBuffer buildPenPressurePacket(TouchEventMapper touchEvent) {


        float x = touchEvent.getX();
        float y = touchEvent.getY();

        float pressure = touchEvent.getPressure();

        // Pen mode is 0 only for ACTION_UP; down, move and cancel all send 1.
        int pen_mode = 1;
        if (MotionEvent.ACTION_UP == touchEvent.getAction()) {
            pen_mode = 0;
        }

        PacketBuffer packet = new PacketBuffer();
        packet.setHeaderType(ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_PEN);
        packet.setPayloadLength(0);
        packet.setCursorVisible(x);
        packet.setMonitorRects(y);
        packet.setCursorPosition(offsetX);
        packet.setCursorShape(offsetY);
        packet.setScaleFloat(pressure);
        packet.setGamma(pen_mode);

        return ByteBuffer.wrap(packet.getBytes());
    }

    public ByteBuffer buildMousePacket(boolean rightClick) {

        // The flag is 8 by default and 16 when rightClick is set; the other four fields are
        // zeroed, and no offset is sent.
        int mouseFlag = 8;
        if (rightClick) {
            mouseFlag = 16;
        }

        PacketBuffer packet = new PacketBuffer();
        packet.setHeaderType(ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_MOUSE);
        packet.setPayloadLength(0);
        packet.setWidth(mouseFlag);
        packet.setColorDepth(0);
        packet.setStride(0);
        packet.setEncoding(0);
        packet.setHeight(0);

        return ByteBuffer.wrap(packet.getBytes());
    }


    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public InputPacketBuilder(int x, int y) {
        this.setOffset(x, y);
    }

}
