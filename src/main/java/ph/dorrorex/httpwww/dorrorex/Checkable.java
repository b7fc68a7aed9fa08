package ph.dorrorex.httpwww.dorrorex;

/**
 * Single readiness query; Discoverable extends it.
 */
public interface Checkable {

    boolean isReady();
}
