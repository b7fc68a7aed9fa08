/*
 * Builds its view in onCreate from the constructor texts and the values stored by the setters. The
 * content layout is chosen by platform. The listener, checkbox-text and cancelable setters only
 * store values, so they take effect only when called before the dialog is created. A null button
 * text hides and disables that button, and the checkbox row is shown only for non-empty text.
 * isCheckboxChecked reads the live checkbox after creation.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Dialog with a title, a message, up to two buttons and an optional checkbox row for
 * dialogs that need additional confirmation.
 */
class OptionDialog extends Dialog {
    private final ProtocolConstants.ClientPlatform platform;
    private final String title;
    private final String message;
    private final String positiveText;
    private final String negativeText;
    /**
     * Defaults to true. onCreate applies it through super.setCancelable, because the override
     * below only stores the value.
     */
    private boolean cancelable = true;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    /**
     * Starts empty. While it stays empty, onCreate leaves the checkbox as the layout sets it.
     */
    private String checkboxText;

    private void setCompactLayout() {

        setContentView(R.layout.optionDialogCompact);
    }

    private void setFullLayout() {

        // requestWindowFeature must be called before setContentView, so the no-title feature is
        // requested first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.optionDialogFull);
    }

    /**
     * Returns false when the checkbox is missing or GONE, and otherwise its checked state.
     */
    public boolean isCheckboxChecked() {

        boolean result = false;
        CheckBox checkBox = findViewById(R.id.optionCheckbox);
        if (checkBox != null && checkBox.getVisibility() == View.GONE) {
            return result;
        }

        if (checkBox != null && checkBox.isChecked()) {
            result = true;
        }

        return result;
    }

    /**
     * A null text is ignored and the previous value stays.
     */
    public void setCheckboxText(String text) {

        if (text == null) {
            return;
        }

        checkboxText = text;
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;
    }

    public void setPositiveListener(View.OnClickListener listener) {
        positiveListener = listener;
    }

    public OptionDialog(Context context, ProtocolConstants.ClientPlatform platform, String title, String message, String positiveTxt, String negativeTxt) {
        super(context);
        this.platform = platform;
        this.title = title;
        this.message = message;
        this.positiveText = positiveTxt;
        this.negativeText = negativeTxt;
        this.checkboxText = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only an exact OptionDialog picks a layout here. For a subclass, the lookups below search
        // whatever content is already set, and the null checks skip missing views.
        if (this.getClass().equals(OptionDialog.class)) {
            if (platform == ProtocolConstants.ClientPlatform.dorrorex) {
                setFullLayout();
            } else {
                setCompactLayout();
            }
        }

        super.setCancelable(cancelable);

        Button btnPositive = findViewById(R.id.positiveButton);
        // A null text hides the button and disables it, so its listener cannot fire.
        if (positiveText == null) {
            if (btnPositive != null) {
                btnPositive.setVisibility(View.GONE);
                btnPositive.setEnabled(false);
            }
        } else {
            if (btnPositive != null) {
                btnPositive.setText(positiveText);
                btnPositive.setOnClickListener(positiveListener);
            }
        }

        Button btnNegative = findViewById(R.id.negativeButton);
        if (negativeText == null) {
            if (btnNegative != null) {
                btnNegative.setVisibility(View.GONE);
                btnNegative.setEnabled(false);
            }
        } else {
            if (btnNegative != null) {
                btnNegative.setText(negativeText);
                btnNegative.setOnClickListener(negativeListener);
            }
        }

        TextView msgView = findViewById(R.id.messageText);
        if (msgView != null) {
            msgView.setText(this.message);
        }

        TextView titleView = findViewById(R.id.titleText);
        if (titleView != null) {
            titleView.setText(title);
        }

        // Show the checkbox only when it has text
        if (!checkboxText.equals("")){
            CheckBox chk = findViewById(R.id.optionCheckbox);
            if (chk != null){

                chk.setText(checkboxText);
                chk.setVisibility(View.VISIBLE);
                // The box is reset to unchecked each time onCreate runs.
                chk.setChecked(false);
            }
        }
    }

    /**
     * Stores the flag; it is applied to the dialog in onCreate.
     */
    @Override
    public void setCancelable(boolean flag) {
        this.cancelable = flag;
    }
}
