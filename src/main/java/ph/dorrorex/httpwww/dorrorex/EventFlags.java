package ph.dorrorex.httpwww.dorrorex;

/**
 * A set of event bits guarded by this object's monitor. awaitFlags blocks until one of the bits in
 * waitMask is set and returns those bits; bits stay set until a caller clears them. Once
 * setMaskEnabled(true) is called, waits no longer block, which releases threads waiting for an
 * event that will not come (a stopped loop, a released renderer).
 */
public class EventFlags
{
    public synchronized void setFlags( int bits )
    {
        flags |= bits;
        notifyAll();
    }

    public synchronized void clearFlags( int bits )
    {
        flags &= ~bits;
    }

    public synchronized boolean isFlagSet( int bits )
    {
        return 0 != ( flags & bits );
    }

    public synchronized void setMaskEnabled( boolean enabled )
    {
        maskEnabled = enabled;
        if( enabled )
        {
            flags |= waitMask;
            notifyAll();
        }
    }

    public synchronized int awaitFlags() throws InterruptedException
    {
        while( !maskEnabled && 0 == ( flags & waitMask ) )
        {
            wait();
        }

        return maskEnabled ? waitMask : ( flags & waitMask );
    }

    public EventFlags( int waitMask )
    {
        this.waitMask = waitMask;
    }

    private final int waitMask;
    private int flags = 0;
    private boolean maskEnabled = false;
}
