/*
 * Edit text that hands the input method a custom OskInputConnection in place of the default one,
 * and keeps a separate text buffer. The one-argument constructor is the one that sets up the
 * buffer and the connection.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

public class ImeEditText extends androidx.appcompat.widget.AppCompatEditText {


    private SpannableStringBuilder text;

    private OskInputConnection inputConnection;

    public ImeEditText (Context context) {
        this(context, null,0);

        text = new SpannableStringBuilder();

        boolean fullEditor = true;
        // One connection is created per view and returned for every onCreateInputConnection
        // request.
        inputConnection = new OskInputConnection(this, fullEditor, context);

        setFocusableInTouchMode(true);
    }

    public ImeEditText (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The editor info carries the view's own input type and IME options, with no action label.
        outAttrs.actionLabel = null;
        outAttrs.inputType = getInputType();
        outAttrs.imeOptions = getImeOptions();

        return inputConnection;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }

    public SpannableStringBuilder getTextBuffer() {
        return text;
    }

    public void resetConnection() {
        // The null check covers views built through the three-argument constructor, which leaves
        // the connection unset.
        if (inputConnection != null) {
            inputConnection.resetOskHistory();
        }
    }

    /**
     * Clearing only resets the connection's history; the widget text and the buffer are untouched.
     */
    public void clear() {
        resetConnection();
    }
}
