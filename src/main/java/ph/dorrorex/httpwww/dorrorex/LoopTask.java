package ph.dorrorex.httpwww.dorrorex;

/**
 * Adds lifecycle control to QueueTask's execute step.
 */
public interface LoopTask extends QueueTask
{

     boolean onEnter();

     void onExit();

     void requestExit();
}
