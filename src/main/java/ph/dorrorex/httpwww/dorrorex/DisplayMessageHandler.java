/*
 * Message router bound to the Looper of the thread that creates it. Each what code calls one
 * display method, and code 256 turns the message into a connection event dispatched with a
 * HandlerEvent. After stop, queued messages are dropped and later ones are ignored.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

public class DisplayMessageHandler extends Handler {


    private AtomicBoolean enabled = new AtomicBoolean(true);

    private SAActivityDisplay display;

    public void stop() {
        // The flag is cleared before the queue is emptied, so any message posted during or after
        // stop is ignored.
        this.enabled.set(false);
        this.removeCallbacksAndMessages(null);
    }

    public DisplayMessageHandler(SAActivityDisplay display) {
        super();
        this.display = display;
    }

    @Override
    public void handleMessage(Message msg) {
        if (!this.enabled.get()) {
            return;
        }

        if (msg.what == 256) {
            Object payload = msg.obj;
            HandlerEvent handlerEvent = new HandlerEvent(
                    display,
                    display.getStreamSession(),
                    payload
            );
            // arg1 is an ordinal of ConnectionEvent; a value outside its range throws.
            ConnectionStateMachine.ConnectionEvent event = ConnectionStateMachine.ConnectionEvent.values()[msg.arg1];
            display.getConnection().dispatchEvent(event, handlerEvent);
        } else if (msg.what == 512) {
            display.showFailureToast();
        } else if (msg.what == 768) {
            int code = msg.arg1;
            display.showErrorCodeToast(code);
        } else if (msg.what == 1024) {
            display.enableStreamControl();
        } else if (msg.what == 1280) {
            Object obj = msg.obj;
            // A null payload or Boolean.TRUE closes the activity; only Boolean.FALSE keeps it
            // open.
            boolean closeActivity = (obj == null || (Boolean) obj);
            display.showDecodeError(closeActivity);
        } else if (msg.what == 1536) {
            display.setLastErrorCode(msg.arg1);
        }
    }


}
