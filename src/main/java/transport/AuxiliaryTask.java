/*
 * Runs as a LoopTask. onEnter starts an AudioRenderer and registers eventSignal with the audio
 * source. Each execute sleeps until a flag is set, then drains every queued audio state into the
 * renderer. requestExit sets flag 1, which is tested before any audio and ends the loop.
 */
package transport;

import android.util.Log;

import ph.dorrorex.httpwww.dorrorex.AudioRenderer;
import ph.dorrorex.httpwww.dorrorex.LoopTask;
import ph.dorrorex.httpwww.dorrorex.EventFlags;
import ph.dorrorex.httpwww.dorrorex.SessionState;

/**
 * Plays the session's audio: the AUDIO packets the control task passes through the UsbConnectionManager
 * go to an AudioRenderer, as AudioReceiveTask does for the network audio connection. Started only
 * while audio is switched on; ends by itself when the session closes.
 */
public class AuxiliaryTask implements LoopTask
{
    private final UsbConnectionManager audioSource;
    /**
     * The 3 given here covers 1 | 2, the only two flags this task sets and tests.
     */
    private final EventFlags eventSignal = new EventFlags( 3 );
    private AudioRenderer audioPlayer;

    public AuxiliaryTask( UsbConnectionManager audioSource )
    {
        this.audioSource = audioSource;
    }

    @Override
    public boolean onEnter()
    {
        Thread.currentThread().setPriority( Thread.NORM_PRIORITY );
        audioPlayer = new AudioRenderer();
        audioPlayer.initialize();
        audioPlayer.play();
        audioSource.attachAudioSink( eventSignal );
        return true;
    }

    @Override
    public void onExit()
    {
        audioPlayer.stop();
        audioPlayer.release();
    }

    @Override
    public void requestExit()
    {
        eventSignal.setFlags( 1 );
    }

    @Override
    public boolean execute()
    {
        try
        {
            eventSignal.awaitFlags();
        }
        catch( InterruptedException e )
        {
            // An interrupt is only logged; the flag checks below still run, and the loop continues
            // unless flag 1 is set.
            Log.e( "SA_AUDIO", "AuxiliaryTask execute awaitFlags Exception: " + e );
        }

        // Session closed (flag 1).
        if( eventSignal.isFlagSet( 1 ) )
        {
            return false;
        }

        // Flag 2 is cleared before draining. Audio queued during the drain sets it again, so the
        // next pass picks that audio up instead of sleeping past it.
        eventSignal.clearFlags( 2 );

        SessionState state;
        while( ( state = audioSource.takeAudio() ) != null )
        {
            // A state with no buffer is taken off the queue and skipped.
            if( state.getBuffer() != null )
            {
                audioPlayer.render( state.getBuffer(), state.getBuffer().length );
            }
        }

        return true;
    }
}
