/*
 * A Handler bound to the main looper for a single USB display session; close empties its message
 * queue, so nothing an ended session posted will run.
 */
package transport;

import android.os.Handler;
import android.os.Looper;

import ph.dorrorex.httpwww.dorrorex.SAActivityDisplayUsb;

/**
 * Main-looper handler of one USB display session. The activity keeps the current one in a static
 * field and closes it before starting the next, which drops whatever the old session still has
 * pending.
 */
public class UsbSession extends Handler
{
    private final SAActivityDisplayUsb display;

    public UsbSession( SAActivityDisplayUsb display )
    {
        // Because it is bound to the main looper, every posted callback runs on the UI thread,
        // whatever thread posts it.
        super( Looper.getMainLooper() );
        this.display = display;
    }

    public void close()
    {
        // A null token removes every pending callback and message.
        removeCallbacksAndMessages( null );
    }
}
