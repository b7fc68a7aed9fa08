/*
 * Turns an Android touch event into coordinates for the remote screen. When scaleRatio is positive
 * and differs from the screen aspect, each point first passes through rotatePoint, which drops
 * points outside the centered band and stretches the rest. mapPoint then applies the orientation
 * turn. update() must run once before getX, getY or getPointers are read, since it fills the
 * pointer list with the points that map.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

class TouchEventMapper {

    private int x;
    private int y;
    private final MotionEvent event;
    /**
     * Holds TouchPoint entries in event order, for in-band pointers only; each update call
     * appends, so a second call adds duplicates.
     */
    private final List pointers = new ArrayList<TouchPoint>();
    private final int orientation;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Width divided by height, e.g. 1000 by 2000 gives 0.5.
     */
    private final float aspect;
    private final float scaleRatio;

    private Point mapPoint(int pX, int pY) {
        int x = pX;
        int y = pY;
        if ((scaleRatio > 0) && (scaleRatio != aspect)) {
            Point rotatedPoint = rotatePoint(x, y);
            // A point rejected by rotatePoint makes mapPoint return null before any orientation
            // turn.
            if (rotatedPoint == null) return null;
            x = rotatedPoint.x;
            y = rotatedPoint.y;
        }
        // 2 and 4 are the two quarter turns, 3 the half turn
        switch (orientation) {
            // With width 1000 and height 2000, (200, 500) becomes x = 2000 - 0.5 * 2000 = 1000 and
            // y = 0.1 * 1000 = 100; case 2 gives (1000, 900) and case 3 gives (800, 1500).
            case 4:
                int rotstore = x;
                x = screenHeight - ((int) (((double) y / screenWidth) * screenHeight));
                y = (int) (((double) rotstore / screenHeight) * screenWidth);
                break;
            case 3:
                x = screenWidth - x;
                y = screenHeight - y;
                break;
            case 2:
                rotstore = x;
                x = (int) (((double) y / screenWidth) * screenHeight);
                y = screenWidth - ((int) (((double) rotstore / screenHeight) * screenWidth));
                break;
            default:
                break;
        }
        return new Point(x, y);
    }

    private Point rotatePoint(int x, int y) {
        // halfHeight is half the width when scaleRatio is below aspect and half the height
        // otherwise. The band's half length is that value times the smaller ratio, and compPoint,
        // above 1, stretches the band back out. Example: width 1000, height 2000, scaleRatio 0.25,
        // orientation 0 give halfHeight 500, band 250..750 and compPoint 2, so x 300 maps to 100,
        // x 700 to 900, and x 100 to null.
        int halfHeight = (scaleRatio < aspect) ? screenWidth / 2 : screenHeight / 2;
        float horizontalZero = (scaleRatio < aspect) ? (float) halfHeight : (float) halfHeight;
        float horizontalTotal = (scaleRatio < aspect) ? horizontalZero * (scaleRatio / aspect) : horizontalZero * (aspect / scaleRatio);
        float compPoint = horizontalZero / horizontalTotal;
        // The quarter turns test the other axis: with scaleRatio below aspect they test y instead
        // of x.
        int pos = (orientation == 4 || orientation == 2) ?
                (scaleRatio < aspect) ? y : x : (scaleRatio < aspect) ? x : y;

        // Ensure that the touch point falls within the subsection of the field that will
        // gen a touch event on the Android device
        if ((pos < horizontalZero - horizontalTotal) ||
                (pos > horizontalZero + horizontalTotal))
            return null;

        pos = (int) (pos < halfHeight ? horizontalZero - ((halfHeight - pos) * compPoint) :
                horizontalZero + ((pos - halfHeight) * compPoint));

        Point newPoint = new Point(0, 0);
        if (orientation == 4 || orientation == 2) {
            newPoint.x = (scaleRatio < aspect) ? x : pos;
            newPoint.y = (scaleRatio < aspect) ? pos : y;
        } else {
            newPoint.x = (scaleRatio < aspect) ? pos : x;
            newPoint.y = (scaleRatio < aspect) ? y : pos;
        }
        return newPoint;
    }

    public boolean update() {
        Point mapPoint = mapPoint((int) event.getX(), (int) event.getY());
        for (int i = 0; i < event.getPointerCount(); i++) {
            Point eventPoint = mapPoint((int) event.getX(i), (int) event.getY(i));
            if (eventPoint != null) {
                TouchPoint tp = new TouchPoint(event.getPointerId(i), eventPoint);
                pointers.add(tp);
            }
        }
        // If the primary point is out of band, the first in-band pointer is promoted; it stays
        // first in the list, as the primary does when it maps (the packet's extra contacts start
        // after it). If none is in band, the method returns false and x, y keep their previous
        // values.
        if (mapPoint == null) {
            if (pointers.size() < 1) {
                return false;
            } else {
                TouchPoint point = (TouchPoint) pointers.get(0);
                mapPoint = new Point(point.position.x, point.position.y);
            }
        }
        this.x = mapPoint.x;
        this.y = mapPoint.y;
        return true;
    }

    public int getAction() {
        return event.getAction();
    }

    /**
     * Always the id at index 0, even when update promoted another pointer's position.
     */
    public int getPointerId() {
        return event.getPointerId(0);
    }

    public List getPointers() {
        return pointers;
    }

    public float getPressure() {
        // Pressure of the pointer at index 0.
        return event.getPressure();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public TouchEventMapper(MotionEvent linkedEvent, int androidOrientation, int screenWidth, int screenHeight, float scaleRatio) {
        this.event = linkedEvent;
        this.orientation = androidOrientation;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.aspect = (float) screenWidth / (float) screenHeight;
        this.scaleRatio = scaleRatio;
    }

}
