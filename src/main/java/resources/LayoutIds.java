/*
 * Holds one public, non-final static layout identifier that any code can reassign.
 */
package resources;

public abstract class LayoutIds {
    public static int layoutId = 2130968878;
}
