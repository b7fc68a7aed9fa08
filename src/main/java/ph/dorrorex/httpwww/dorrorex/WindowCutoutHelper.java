package ph.dorrorex.httpwww.dorrorex;

import android.view.WindowManager;

/**
 * Helper that sets the display cutout mode on window layout parameters.
 */
abstract public class WindowCutoutHelper {
    /**
     * Sets the layoutInDisplayCutoutMode property.
     * @param cutout New cutout mode value.
     */
    public static void setCutoutMode(WindowManager.LayoutParams params, int cutout) {
        // This field exists only from API level 28, so older devices must not reach this line.
        params.layoutInDisplayCutoutMode = cutout;
    }
}
