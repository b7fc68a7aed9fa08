package ph.dorrorex.httpwww.dorrorex;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Custom EditTextPreference that handles integer values
 */
public class SAIntegerEditTextPreference extends EditTextPreference {

    /**
     * The value is stored as an int and converted to and from the editor's text. -1 is shown when
     * nothing is stored, and empty or non-numeric text is not saved, so the stored int is kept.
     */
    public SAIntegerEditTextPreference(Context context) {
        super(context);
    }

    public SAIntegerEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SAIntegerEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Override to retrieve String value from Integer preference
     */
    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Retrieve as int and convert to String
        return String.valueOf(getPersistedInt(-1));
    }

    /**
     * Override to save String value as Integer
     */
    @Override
    protected boolean persistString(String value) {
        // Parse String and save as int
        try {
            return persistInt(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
