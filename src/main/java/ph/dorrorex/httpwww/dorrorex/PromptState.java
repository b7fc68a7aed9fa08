/*
 * Serializable holder for one connection prompt: the chosen server, the client identity, whether
 * to connect automatically, and whether the pen warning was already shown. Its capability checks
 * say yes whenever sync is disabled in AppSettings; otherwise they defer to the server.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

public class PromptState implements Serializable {
    private final ServerInfo server;
    private final ClientIdentity info;
    private final boolean autoConnect;
    /**
     * Not transient, so it is serialized with the rest, and a restored copy will not show the
     * dialog again.
     */
    private boolean dialogShown = false;

    public ClientIdentity getInfo() {
        return info;
    }

    /**
     * With the compatibility check (syncKey) off, audio is always offered. With it on, the server
     * must set flag bit 8.
     */
    public boolean offersAudio(AppSettings settings) {
        if (!settings.isSyncEnabled()) {
            return true;
        }

        return server.offersAudio();
    }

    /**
     * With sync off, pen input is always accepted; with it on, only a fully compatible server
     * accepts it.
     */
    public boolean acceptsPenInput(AppSettings settings) {
        if (!settings.isSyncEnabled()) {
            return true;
        }

        return server.isFullyCompatible();
    }

    /**
     * Shows the pen warning at most once per instance, setting the flag before showing so repeat
     * calls return early. Because the dialog is not cancelable, back and outside taps do not close
     * it; only the yes button does.
     */
    public void showPenUnavailableDialog(final Context context) {
        if (dialogShown) {
            return;
        }
        dialogShown = true;
        final OptionDialog dialog = new OptionDialog(context,
                ProtocolConstants.ClientPlatform.dorrorex,
                context.getString(R.string.promptTitle),
                context.getString(R.string.promptMessage),
                context.getString(android.R.string.yes), null);
        dialog.setCancelable(false);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismiss();
            }
        };
        dialog.setPositiveListener(listener);
        dialog.show();
    }


    public ServerInfo getServer() {
        return server;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public PromptState(final ServerInfo server, final boolean autoConnect, final ClientIdentity info) {
        this.server = server;
        this.autoConnect = autoConnect;
        this.info = info;
    }
}
