/*
 * Pairs a pointer index with its position, both stored as public fields.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.graphics.Point;

class TouchPoint {
    public int index;
    public Point position;

    public TouchPoint(int inIndex, Point inPosition) {
        index = inIndex;
        position = inPosition;
    }
}
