package ph.dorrorex.httpwww.dorrorex;

/**
 * Adds lifecycle control to Checkable's readiness check.
 */
public interface Discoverable extends Checkable
{

     boolean isActive();

     void stop();

     void start();
}
