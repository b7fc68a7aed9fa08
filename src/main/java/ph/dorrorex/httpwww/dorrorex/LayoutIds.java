/*
 * Holds fourteen integer ids as public static, non-final fields of an abstract class; none is
 * final, so any code can reassign one.
 */
package ph.dorrorex.httpwww.dorrorex;

public abstract class LayoutIds {
    public static int LAYOUT_A = 2131492892;
    public static int surface_client = 2131492893;
    public static int LAYOUT_C = 2131492894;
    public static int LAYOUT_D = 2131492895;
    /**
     * Values jump from 2131492895 to 2131492912 at this field. From here on they again rise by one
     * per field.
     */
    public static int LAYOUT_E = 2131492912;
    public static int dialog_password = 2131492913;
    public static int LAYOUT_G = 2131492914;
    public static int LAYOUT_H = 2131492915;
    public static int LAYOUT_I = 2131492916;
    public static int LAYOUT_J = 2131492917;
    public static int LAYOUT_K = 2131492918;
    public static int LAYOUT_L = 2131492919;
    public static int LAYOUT_M = 2131492920;
    public static int LAYOUT_N = 2131492921;
}
