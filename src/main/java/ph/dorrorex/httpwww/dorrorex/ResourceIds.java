/*
 * Holds the integer resource IDs for the main surface width and height.
 */
package ph.dorrorex.httpwww.dorrorex;

public abstract class ResourceIds {
	public static int widthResId = R.integer.MainSurfaceWidth;
	public static int heightResId = R.integer.MainSurfaceHeight;
}
