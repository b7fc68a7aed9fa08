/*
 * Declares an abstract class with no fields, methods or constructors of its own.
 */
package ph.dorrorex.httpwww.dorrorex;

public abstract class DorrorexBase {}
