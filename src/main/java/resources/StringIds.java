/*
 * Holds one public, non-final static string identifier that any code can reassign.
 */
package resources;

public abstract class StringIds {
    public static int stringId = 2131952725;
}
