/*
 * Declares no fields or methods; an empty abstract base type.
 */
package ph.dorrorex.httpwww.dorrorex;

public abstract class ReservedBaseC {
}
