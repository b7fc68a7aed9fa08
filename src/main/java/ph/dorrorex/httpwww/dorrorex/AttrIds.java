/*
 * Holds three integer ids as public static, non-final fields of an abstract class.
 */
package ph.dorrorex.httpwww.dorrorex;

public abstract class AttrIds {
    public static int ATTR_A = 2130771980;
    public static int ATTR_B = 2130771981;
    public static int ATTR_C = 2130772013;
}
