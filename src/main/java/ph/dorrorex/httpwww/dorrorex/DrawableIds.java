/*
 * Holds six integer ids as public static, non-final fields of an abstract class, read through the
 * class name.
 */
package ph.dorrorex.httpwww.dorrorex;

public abstract class DrawableIds {
    public static int DRAWABLE_A = 2131230881;
    public static int DRAWABLE_B = 2131230882;
    public static int DRAWABLE_C = 2131230884;
    public static int ic_arrow_down_arrow_up = 2131230907;
    public static int ic_arrow_right = 2131230908;
    public static int DRAWABLE_F = 2131230991;
}
