/*
 * Builds touch input packets from a mapped TouchEventMapper. In touch mode a packet carries the
 * primary point plus up to six further pointers as DisplayRect entries; in gesture mode it carries
 * only the primary point. Both add the offset set at construction or by setOffset, a pointer id
 * and a truncated millisecond timestamp. Any other mode or action yields null.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class TouchPacketBuilder {


    // 0 sends touch packets, 1 sends gesture packets
    private int mode = 0;
    private int offsetX = 0;
    private int offsetY = 0;

    private ByteBuffer writeTouchPacket(int x, int y, int flagsWord, int pointerId, int timestamp, List<DisplayRect> monitors) {
        PacketBuffer packet = new PacketBuffer();
        packet.setHeaderType(ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_TOUCH);
        packet.setPayloadLength(0);
        packet.setChecksum(x);
        packet.setFlagsWord(y);
        packet.setReserved1(offsetX);
        packet.setReserved2(offsetY);
        packet.setPort(flagsWord, pointerId);
        packet.setTimestamp(timestamp);

        // Size and rects are written only when there are extra contacts, so gesture and
        // single-finger packets carry none.
        if (!monitors.isEmpty()) {
            packet.setSize(monitors.size());
            for (int i = 0; i < monitors.size(); i++) {
                packet.setMonitorRect(i, monitors.get(i));
            }
        }

        return ByteBuffer.wrap(packet.getBytes());
    }

    private ByteBuffer touchPacket(TouchEventMapper touchEvent) {
        int flagsWord;

        // getAction returns the full action with its pointer index bits, so the down and up events
        // of a second finger, like hover events, don't match and yield null.
        if (MotionEvent.ACTION_DOWN != touchEvent.getAction() &&
                MotionEvent.ACTION_CANCEL != touchEvent.getAction() &&
                MotionEvent.ACTION_UP != touchEvent.getAction() &&
                MotionEvent.ACTION_MOVE != touchEvent.getAction()) {
            return null;
        }

        int x = touchEvent.getX();
        int y = touchEvent.getY();
        // The cast keeps the low 32 bits of the millisecond clock, so the value wraps and may be
        // negative.
        int timestamp = (int) System.currentTimeMillis();

        if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Touch mode codes are down 3, up or cancel 5 and move 1; each is the gesture code
            // plus one.
            flagsWord = 3;
        } else if (MotionEvent.ACTION_UP == touchEvent.getAction() ||
                MotionEvent.ACTION_CANCEL == touchEvent.getAction()) {
            flagsWord = 5;
        } else {
            flagsWord = 1;
        }

        List<DisplayRect> monitorRects = new ArrayList<DisplayRect>();
        List<TouchPoint> pointers = touchEvent.getPointers();

        // Index 0 is the primary point, already sent as x and y, so entries start at 1; i < 7 caps
        // them at six, e.g. nine pointers send 1 to 6 and drop 7 and 8.
        for (int i = 1; i < pointers.size() && i < 7; i++) {
            monitorRects.add(new DisplayRect(
                    pointers.get(i).index,
                    pointers.get(i).position.x,
                    pointers.get(i).position.y,
                    flagsWord
            ));
        }

        return writeTouchPacket(x, y, flagsWord, touchEvent.getPointerId(), timestamp, monitorRects);
    }

    private ByteBuffer gesturePacket(TouchEventMapper touchEvent) {
        int flagsWord;

        if (MotionEvent.ACTION_DOWN != touchEvent.getAction() &&
                MotionEvent.ACTION_CANCEL != touchEvent.getAction() &&
                MotionEvent.ACTION_UP != touchEvent.getAction() &&
                MotionEvent.ACTION_MOVE != touchEvent.getAction()) {
            return null;
        }

        int x = touchEvent.getX();
        int y = touchEvent.getY();
        int timestamp = (int) System.currentTimeMillis();

        if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
            flagsWord = 2;
        } else if (MotionEvent.ACTION_UP == touchEvent.getAction() ||
                MotionEvent.ACTION_CANCEL == touchEvent.getAction()) {
            flagsWord = 4;
        } else {
            flagsWord = 0;
        }

        List<DisplayRect> monitorRects = new ArrayList<DisplayRect>();

        return writeTouchPacket(x, y, flagsWord, touchEvent.getPointerId(), timestamp, monitorRects);
    }

    public ByteBuffer buildPacket(TouchEventMapper touchEvent) {

        if (0 == mode) {
            return touchPacket(touchEvent);
        }
        if (1 == mode) {
            return gesturePacket(touchEvent);
        }
        // Callers must handle null for any mode other than 0 or 1.
        return null;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }


    public TouchPacketBuilder(int x, int y) {
        this.setOffset(x, y);
    }


}
