package ph.dorrorex.httpwww.dorrorex;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

/**
 * All fields are serialized, including dialogShown. ServerInfo and ClientIdentity must therefore
 * be Serializable, or serialization fails with NotSerializableException.
 */
public class PromptState implements Serializable {
    private final ServerInfo listener;
    private final ClientIdentity info;
    private final boolean retryable;
    private boolean dialogShown = false;

    public ClientIdentity getInfo() {
        return info;
    }

    /**
     * When sync is off, connecting is always allowed. When it is on, the server must be a Windows
     * server.
     */
    public boolean canConnect(AppSettings settings) {
        if (!settings.isSyncEnabled()) {
            return true;
        }

        return listener.isWindowsServer();
    }

    public boolean canReconnect(AppSettings settings) {
        if (!settings.isSyncEnabled()) {
            return true;
        }

        return listener.isFullyCompatible();
    }

    /**
     * Shows at most once per instance, because dialogShown is never reset. The dialog is not
     * cancelable, so it closes only through its positive button.
     */
    public void showDisconnectDialog(final Context context) {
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


    public ServerInfo getListener() {
        return listener;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public PromptState(final ServerInfo listener, final boolean retryable, final ClientIdentity info) {
        this.listener = listener;
        this.retryable = retryable;
        this.info = info;
    }
}
