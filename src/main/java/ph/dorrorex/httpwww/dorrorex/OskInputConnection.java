/*
 * Turns on-screen keyboard edits into incremental text commands for one of two display activities.
 * The IME edits a buffer taken from an ImeEditText. beginBatchEdit resets the remembered history
 * when the system default input method changes. endBatchEdit compares the buffer with the last
 * text forwarded and sends only the difference, as characters to add plus a count to delete.
 * lastText must match what was last forwarded, so resetOskHistory clears it together with the
 * buffer.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.content.Context;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class OskInputConnection extends BaseInputConnection
{
    /**
     * The constructor sets only one of display and usbDisplay, chosen by the activity's type.
     */
    private SAActivityDisplay display = null;

    private SAActivityDisplayUsb usbDisplay = null;

    /**
     * Buffer text as of the last forwarded diff.
     */
    private String lastText = "";

    /**
     * Starts empty, so the first batch edit that reads a non-empty input method id resets the
     * history.
     */
    private String lastInputMethod = "";

    /**
     * Shared with the target view; getEditable hands it to the IME, so IME edits land where
     * processOskInput reads them.
     */
    private final SpannableStringBuilder editable;

    private void processOskInput()
    {
        Log.d("SA_NETWORK_INPUT", "PrivateProcessOskInput enter mEditable: " + editable.toString());

        String newText = editable.toString();

        if (newText.equals(lastText)) {
            Log.d("SA_NETWORK_INPUT", "PrivateProcessOskInput exit nothing to process");
            return;
        }

        String diffCharsToAdd = "";
        int diffCountToDelete = 0;
        // Pure append: "hel" to "hello" adds "lo" and deletes nothing.
        if (newText.startsWith(lastText)) {
            diffCharsToAdd = newText.substring(lastText.length());
        }
        else {
            // Pure deletion from the end: "hello" to "he" deletes 5 - 2 = 3 characters and adds
            // "".
            if (lastText.startsWith(newText)) {
                diffCountToDelete = lastText.length() - newText.length();
            }
            else {
                // delete everything after the first differing character and retype the rest
                for (int i = 0; i < newText.length(); i++) {
                    // charAt cannot overrun, since neither text is a prefix of the other, so they
                    // differ before the shorter one ends. Example: "hello" to "help" first differs
                    // at 3, giving 5 - 3 = 2 deletions and "p" to add.
                    if (newText.charAt(i) != lastText.charAt(i)) {
                        diffCountToDelete = lastText.length() - i;
                        diffCharsToAdd = newText.substring(i);
                        break;
                    }
                }
            }
        }

        // With nothing to delete the plain send is used. Otherwise both values go to the repeated
        // variant, with an empty add string in the pure-deletion case.
        if (diffCountToDelete <= 0) {
            if (null != display) {
                display.typeString(diffCharsToAdd);
            }
            else {
                usbDisplay.sendText(diffCharsToAdd);
            }
        }
        else {
            if (null != display) {
                display.typeRepeated(diffCharsToAdd, diffCountToDelete);
            }
            else {
                usbDisplay.sendRepeatedText(diffCharsToAdd, diffCountToDelete);
            }
        }

        // Updated only after sending, so the next batch diffs against what was forwarded.
        lastText = newText;

        Log.d("SA_NETWORK_INPUT", "PrivateProcessOskInput exit diffCharsToAdd: " + diffCharsToAdd + " diffCountToDelete: " + diffCountToDelete);
    }

    /**
     * Emptying both lastText and the buffer keeps them equal, so the next diff treats all new text
     * as added.
     */
    public void resetOskHistory()
    {
        Log.d("SA_NETWORK_INPUT", "ResetOskHistory enter");
        lastText = "";
        lastInputMethod = "";
        editable.clear();
    }

    /**
     * targetView must be an ImeEditText and activity either an SAActivityDisplayUsb or an
     * SAActivityDisplay; otherwise the casts throw ClassCastException.
     */
    OskInputConnection(View targetView, boolean fullEditor, Context activity)
    {
        super(targetView, fullEditor);

        if (activity instanceof SAActivityDisplayUsb)
            this.usbDisplay = ((SAActivityDisplayUsb)activity);
        else
            this.display = ((SAActivityDisplay) activity);
        this.editable = ((ImeEditText)targetView).getTextBuffer();

    }

    @Override
    public boolean beginBatchEdit()
    {
        Log.d("SA_NETWORK_INPUT", "beginBatchEdit enter");

        Context activity = null;

        if (null != display) {
            activity = display;
        }
        else {
            activity = usbDisplay;
        }

        // Read at the start of every batch, so a keyboard switch is caught at the next edit.
        String newInputMethod = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (!lastInputMethod.equals(newInputMethod)) {
            Log.d("SA_NETWORK_INPUT", "beginBatchEdit ResetOskHistory newInputMethod: " + newInputMethod + " oldInputMethod: " + lastInputMethod);
            resetOskHistory();
            // Stored after the reset because resetOskHistory also clears lastInputMethod.
            lastInputMethod = newInputMethod;
        }

        return super.beginBatchEdit();
    }

    @Override
    public boolean endBatchEdit()
    {
        Log.d("SA_NETWORK_INPUT", "endBatchEdit enter");

        // Diffing once per batch folds all edits of that batch into one set of commands.
        processOskInput();
        return super.endBatchEdit();
    }

    @Override
    public Editable getEditable()
    {
        return editable;
    }
}
