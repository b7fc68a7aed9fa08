/*
 * Holds eleven static int values, MISC_a through MISC_k, each one greater than the last; the
 * fields are not final, so any code can reassign them.
 */
package ph.dorrorex.httpwww.dorrorex;

public abstract class MiscResourceIds {
    public static int MISC_a = 2132082690;
    public static int MISC_b = 2132082691;
    public static int MISC_c = 2132082692;
    public static int MISC_d = 2132082693;
    public static int MISC_e = 2132082694;
    public static int MISC_f = 2132082695;
    public static int MISC_g = 2132082696;
    public static int MISC_h = 2132082697;
    public static int MISC_i = 2132082698;
    public static int MISC_j = 2132082699;
    public static int MISC_k = 2132082700;
}
