/*
 * A floating action button that follows a drag inside its parent, either freely or only
 * horizontally. The height limit can come from setBoundsHeight. The press records the
 * finger-to-view offset, each move places the view at finger plus offset within the bounds, and a
 * release close to the press point counts as a click.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SAMovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

    /**
     * Set on press so the view keeps its position relative to the finger instead of jumping under
     * it.
     */
    private float offsetX, offsetY;
    private float downRawX, downRawY;
    private boolean horizontalOnly = false;
    /**
     * Any value of 0 or less falls back to the parent's height.
     */
    private int boundsHeight; // Optional parent height, if different from layout

    private void setupTouchListener() {
        setOnTouchListener(this);
    }

    public void setHorizontalOnly(boolean horizontalOnly) {
        this.horizontalOnly = horizontalOnly;
    }

    public void setBoundsHeight(int height) {
        boundsHeight = height;
    }

    public SAMovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            downRawX = event.getRawX();
            if (!horizontalOnly)
                downRawY = event.getRawY();

            offsetX = view.getX() - downRawX;
            if (!horizontalOnly)
                offsetY = view.getY() - downRawY;

            return true;
        }
        else if (action == MotionEvent.ACTION_MOVE) {

            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();

            View parent = (View) view.getParent();
            int parentWidth = parent.getWidth();
            int parentHeight = boundsHeight > 0 ? boundsHeight : parent.getHeight();

            float newX = event.getRawX() + offsetX;
            // Clamped to 0 up to parentWidth minus viewWidth, e.g. a 1080 px parent and a 160 px
            // button give 0 to 920. The min is applied last, so a view wider than its parent ends
            // at a negative x.
            newX = Math.max(0, newX);
            newX = Math.min(parentWidth - viewWidth, newX);

            if (!horizontalOnly) {
                // Calculate new Y position
                float newY = event.getRawY() + offsetY;
                // Bound Y position
                newY = Math.max(0, newY);
                newY = Math.min(parentHeight - viewHeight, newY);

                // A zero duration moves the view at once on each move event.
                view.animate().x(newX).y(newY).setDuration(0).start();
            } else {
                view.animate().x(newX).setDuration(0).start();
            }

            return true;
        }
        else if (action == MotionEvent.ACTION_UP) {
            if (!horizontalOnly) {
                float upRawX = event.getRawX();
                float upRawY = event.getRawY();

                float upDX = upRawX - downRawX;
                float upDY = upRawY - downRawY;

                // Travel under 10 px on both axes counts as a click; a longer drag is consumed
                // without clicking.
                if (Math.abs(upDX) < 10 && Math.abs(upDY) < 10) {
                    return performClick();
                }

                return true;
            }
            else {
                float upRawX = event.getRawX();

                float upDX = upRawX - downRawX;

                // In horizontal-only mode only horizontal travel decides between click and drag.
                if (Math.abs(upDX) < 10) {
                    return performClick();
                }

                return true;
            }
        }
        else {
            // Other actions, such as cancel, go to the button's normal touch handling.
            return super.onTouchEvent(event);
        }
    }
}
