package ph.dorrorex.httpwww.dorrorex;

/**
 * A unit of work that a TaskQueue worker runs; LoopTask extends it.
 */
public interface QueueTask {

    boolean execute();
}
