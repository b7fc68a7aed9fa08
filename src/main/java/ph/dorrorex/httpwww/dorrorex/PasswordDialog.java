/*
 * A dialog built on OptionDialog, with a password field and a checkbox that switches the field
 * between masked and plain text; getPassword reads the field's text. The layout is set in the
 * constructor, so onCreate can find the checkbox and attach the dialog as its listener.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

class PasswordDialog
extends OptionDialog
implements CompoundButton.OnCheckedChangeListener {
    public String getPassword() {
        EditText editText = this.findViewById(StringIds.password_text);
        // Returns an empty string when the layout has no password field.
        if (editText != null) {
            return editText.getText().toString();
        }
        return "";
    }

    public PasswordDialog(Context context, ProtocolConstants.ClientPlatform platform, String title, String message, String button0, String button1) {
        super(context, platform, title, message, button0, button1);
        this.setContentView(LayoutIds.dialog_password);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        EditText editText = this.findViewById(StringIds.password_text);
        if (editText == null) {
            return;
        }
        // isChecked is not read; each change flips the current state, removing the password
        // transformation to show the text or adding one to mask it.
        TransformationMethod method = editText.getTransformationMethod();
        method = method instanceof PasswordTransformationMethod ? null : new PasswordTransformationMethod();
        editText.setTransformationMethod(method);
        // Puts the cursor back at the end of the text after the transformation changes.
        editText.setSelection(editText.length());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckBox cb = this.findViewById(StringIds.password_show);
        if (cb != null) {
            cb.setOnCheckedChangeListener(this);
        }
    }
}
