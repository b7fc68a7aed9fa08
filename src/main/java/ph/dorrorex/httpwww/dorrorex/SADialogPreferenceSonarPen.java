/*
 * A preference dialog without the standard buttons that controls a pen input session. Each bind
 * creates a new session and pauses it. It then labels the buttons from the stored settings and the
 * session state, and wires five buttons to handlers. Every handler except help dismisses the
 * dialog, and onDismiss disconnects the session, so each opening works on a session created by
 * that bind.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class SADialogPreferenceSonarPen extends DialogPreference {
    private SonarPen sonarPen;
    private AppSettings settings;
    private Context context;

    /**
     * Builds the title, a blank line, then the enabled state followed by the connection state in
     * parentheses.
     */
    private String buildStatusText() {
        StringBuilder info = new StringBuilder();
        info.append(getContext().getString(R.string.sonarpen_status_title)).append("\n\n");

        // Enabled state
        String permStatus = settings.isSonarPenEnabled() ?
                getContext().getString(R.string.sonarpen_enabled) :
                getContext().getString(R.string.sonarpen_disabled);
        info.append(permStatus).append(" (");

        // Connection status
        String connStatus = sonarPen.isRunning() ?
                getContext().getString(R.string.sonarpen_connected) :
                getContext().getString(R.string.sonarpen_not_connected);
        info.append(connStatus).append(")");

        return info.toString();
    }

    /**
     * A suspended session is marked paused and then resumed; any other state is reconnected. The
     * dialog is then dismissed.
     */
    private void onConnectClicked() {
        if (sonarPen.isSuspended()) {
            sonarPen.setPaused(true);
            sonarPen.resume();
        } else {
            sonarPen.reconnect();
        }
        getDialog().dismiss();
    }

    private void onDisconnectClicked() {
        sonarPen.disconnect();
        getDialog().dismiss();
    }

    /**
     * Toggles the stored enable flag. Enabling also requests audio recording and external storage
     * read permissions, and disabling shows a toast. The casts require the context to be an
     * Activity.
     */
    private void onPermissionClicked() {
        if (settings.isSonarPenEnabled()) {
            settings.setSonarPenEnabled(false);
            AndroidUtil.showAppToast((Activity) context, getContext().getString(R.string.sonarpen_disabled_message), Toast.LENGTH_SHORT);
        } else {
            settings.setSonarPenEnabled(true);
            AndroidUtil.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE});
        }
        getDialog().dismiss();
    }

    /**
     * Flips the stored cursor option; the button label changes only when the dialog is bound
     * again.
     */
    private void onToggleOptionClicked() {
        settings.setCursorEnabled(!settings.isCursorEnabled());
        getDialog().dismiss();
    }

    /**
     * Any exception while starting the view intent, for instance no app able to open the link,
     * becomes a long toast, and the dialog stays open.
     */
    private void openHelpWebsite() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.sonarpen_help_url)));
            getContext().startActivity(browserIntent);
        } catch (Exception e) {
            AndroidUtil.showAppToast((Activity) context, getContext().getString(R.string.browser_open_error), Toast.LENGTH_LONG);
        }
    }

    public SADialogPreferenceSonarPen(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        settings = AppSettings.getInstance();
        if (settings.getContext() == null) {
            settings.init(context.getApplicationContext());
        }

        // Null texts remove the positive and negative buttons, so the dialog closes through the
        // handlers or a normal dismiss.
        setPositiveButtonText(null);
        setNegativeButtonText(null);
        setDialogLayoutResource(R.layout.dialog_sonar_pen);
    }

    @Override
    protected void onBindDialogView(View view) {
        // A new session object is made on every bind.
        sonarPen = new SonarPen(context, null);
        // On failure only a toast is shown; binding goes on with the same object.
        if (!sonarPen.createSession()) {
            Toast.makeText(context, "Could not initialize SonarPen!", Toast.LENGTH_SHORT).show();
        } else {

            // Left paused after creation; onConnectClicked resumes it when it reports suspended.
            sonarPen.pause();
        }

        Button permissionButton = view.findViewById(R.id.sonarpen_enable_button);
        Button helpButton = view.findViewById(R.id.sonarpen_help_button);
        Button connectButton = view.findViewById(R.id.sonarpen_connect_button);
        Button toggleButton = view.findViewById(R.id.sonarpen_option_button);
        Button disconnectButton = view.findViewById(R.id.sonarpen_disconnect_button);
        TextView statusText = view.findViewById(R.id.sonarpen_status_text);

        // Each label names the action opposite to the current state, e.g. the disable text while
        // the pen is enabled.
        permissionButton.setText(settings.isSonarPenEnabled() ?
                getContext().getString(R.string.sonarpen_disable_button) :
                getContext().getString(R.string.sonarpen_enable_button));

        toggleButton.setText(settings.isCursorEnabled() ?
                getContext().getString(R.string.sonarpen_option_on_button) :
                getContext().getString(R.string.sonarpen_option_off_button));

        statusText.setText(buildStatusText());

        connectButton.setText(!sonarPen.isRunning() ?
                getContext().getString(R.string.sonarpen_connect_button) :
                getContext().getString(R.string.sonarpen_connected_button));

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPermissionClicked();
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelpWebsite();
            }
        });
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClicked();
            }
        });
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleOptionClicked();
            }
        });
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisconnectClicked();
            }
        });

        super.onBindDialogView(view);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Disconnecting before the superclass runs covers every way the dialog closes, including
        // the handlers' own dismiss calls.
        sonarPen.disconnect();
        super.onDismiss(dialog);
    }
}
