/*
 * Bundles the display activity, its stream session and a message payload for the event handlers
 * that read them.
 */
package ph.dorrorex.httpwww.dorrorex;

public class HandlerEvent {


    public SAActivityDisplay display;
    public AudioVideoConnection session;

    public Object payload;

    public HandlerEvent(SAActivityDisplay display, AudioVideoConnection session, Object payload) {
        this.display = display;
        this.session = session;
        this.payload = payload;
    }

}
