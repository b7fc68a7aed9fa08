/*
 * Empty abstract class; declares no members and imposes nothing on subclasses.
 */
package ph.dorrorex.httpwww.dorrorex;

public abstract class ReservedBaseA {
}
