/*
 * Declares a setter and a getter for a single connected flag.
 */
package ph.dorrorex.httpwww.dorrorex;

public interface ConnectionControl
{
    void setConnected(boolean connected);
    boolean isConnected();
}
