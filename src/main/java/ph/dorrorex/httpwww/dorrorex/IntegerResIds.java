/*
 * Holds one integer id in a public static, non-final field.
 */
package ph.dorrorex.httpwww.dorrorex;

public abstract class IntegerResIds {
    public static int INTEGER_A = 2131099696;
}
