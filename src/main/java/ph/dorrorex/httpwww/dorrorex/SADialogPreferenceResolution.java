/*
 * A preference dialog for choosing an output width and height. On bind it builds a list of modes
 * from the settings' mode table that fit the native screen, and shows them in a spinner behind a
 * prompt entry. It also loads the saved values into two digit-only fields. Choosing a spinner
 * entry copies its numbers into the fields and resets the spinner to the prompt. The positive
 * button checks the fields in turn, then saves them and notifies an optional listener.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

class SADialogPreferenceResolution extends DialogPreference {
    private AppSettings settings;
    private Context context;

    private EditText widthEdit;
    private EditText heightEdit;
    private Spinner resolutionSpinner;

    /**
     * Set by computeResolutions and read by onClick, so the dialog must have been bound before its
     * buttons are handled.
     */
    private int minWidth;
    private int minHeight;
    private int maxWidth;
    private int maxHeight;
    /**
     * Native width divided by native height; modes with exactly this ratio get a leading star.
     */
    private double aspectRatio;
    private List resolutionList = new ArrayList<>();
    /**
     * Replaced in the constructor by a string resource. The spinner handler strips this exact text
     * to parse the native entry.
     */
    private String nativeSuffix = " (native)";

    public interface ResolutionListener {
        void onResolutionSelected(String resolution);
    }

    private ResolutionListener resolutionListener;

    /**
     * Runs at the end of binding, so the fields show the saved values and not text left from an
     * earlier opening.
     */
    private void updateFieldsFromSettings() {
        if (widthEdit != null) {
            widthEdit.setText(Integer.toString(settings.getSavedWidth()));
        }
        if (heightEdit != null) {
            heightEdit.setText(Integer.toString(settings.getSavedHeight()));
        }
    }

    /**
     * Passes trimmed text to the setters; onClick only calls this after the numeric checks pass.
     */
    private void saveValuesToSettings() {
        if (widthEdit != null) {
            settings.setSavedWidth(widthEdit.getText().toString().trim());
        }
        if (heightEdit != null) {
            settings.setSavedHeight(heightEdit.getText().toString().trim());
        }
    }

    /**
     * Four characters at most, with a numeric keyboard. The watcher clears the whole field if any
     * non-digit slips in, e.g. pasted "12a4" becomes empty. Empty text returns at once.
     */
    private void applyDigitFilter(EditText edit) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(4);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setFilters(filters);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable item) {
                String val = item.toString();
                if (val.equals("")) return;
                for (int i = 0; i < item.toString().length(); i++) {
                    if (!Character.isDigit(item.toString().charAt(i))) {
                        item.clear();
                        break;
                    }
                }
            }
        });
    }

    /**
     * The native entry is added first. Indexes 0 to 28 inclusive are then scanned, keeping modes
     * no wider and no taller than the screen and skipping one equal to native so it is not listed
     * twice. Example: native 1920x1080 has ratio 1920/1080, and mode 1280x720 has the same double,
     * so it becomes "*1280 x 720". Mode 1024x768 stays "1024 x 768".
     */
    private void computeResolutions() {
        int screenWidth = settings.getNativeWidth();
        int screenHeight = settings.getNativeHeight();

        resolutionList = new ArrayList<>();
        resolutionList.add(screenWidth + " x " + screenHeight + nativeSuffix);

        for (int i = 0; i <= 28; i++) {
            if (settings.getWidthForIndex(i) <= screenWidth &&
                    settings.getHeightForIndex(i) <= screenHeight &&
                    (settings.getWidthForIndex(i) != screenWidth || settings.getHeightForIndex(i) != screenHeight)) {
                String modeString = settings.getWidthForIndex(i) + " x " + settings.getHeightForIndex(i);
                double modeAspectRatio = 0;
                // A zero height leaves the ratio at 0 instead of dividing by zero.
                if (settings.getHeightForIndex(i) != 0) {
                    modeAspectRatio = settings.getWidthForIndex(i) / (double) settings.getHeightForIndex(i);
                }
                if (Double.compare(modeAspectRatio, aspectRatio) == 0)
                    modeString = "*" + modeString;
                resolutionList.add(modeString);
            }
        }
        // The lower bound is fixed at 320x240, and the upper bound is the native size.
        minWidth = 320;
        minHeight = 240;
        maxWidth = screenWidth;
        maxHeight = screenHeight;
    }

    public void setResolutionListener(ResolutionListener listener) {
        resolutionListener = listener;
    }

    public SADialogPreferenceResolution(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        nativeSuffix = context.getString(R.string.resolution_native_suffix);
        // The shared settings object is initialized with the application context only if it has
        // none yet.
        settings = AppSettings.getInstance();
        if (settings.getContext() == null) {
            settings.init(context.getApplicationContext());
        }
        setDialogLayoutResource(R.layout.dialog_resolution);
    }

    @Override
    protected void onBindDialogView(View view) {
        // Computed before computeResolutions, which reads it to decide which modes get a star.
        aspectRatio = settings.getNativeWidth() / (double) settings.getNativeHeight();
        computeResolutions();
        widthEdit = view.findViewById(R.id.resolution_width);
        heightEdit = view.findViewById(R.id.resolution_height);
        if (widthEdit != null) {
            applyDigitFilter(widthEdit);
        }
        if (heightEdit != null) {
            applyDigitFilter(heightEdit);
        }

        resolutionSpinner = view.findViewById(R.id.resolution_spinner);
        if (resolutionSpinner != null) {
            // Inserted after the modes are computed, so spinner position 0 is the prompt and modes
            // start at 1; onItemSelected ignores position 0.
            resolutionList.add(0, context.getString(R.string.resolution_spinner_prompt));
            ArrayAdapter spinnerAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, resolutionList);
            resolutionSpinner.setAdapter(spinnerAdapter);
            resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != 0) {
                        if (resolutionSpinner.getAdapter().getItem(position) != null) {
                            // Example: "*1280 x 720" loses the star, and splitting on "x" gives
                            // "1280 " and " 720", which are trimmed. "1920 x 1080" plus the native
                            // suffix loses the suffix first and parses the same way.
                            String widthStr = resolutionSpinner.getAdapter().getItem(position).toString().replace("*", "").replace(nativeSuffix, "").split("x")[0].trim();
                            String heightStr = resolutionSpinner.getAdapter().getItem(position).toString().replace("*", "").replace(nativeSuffix, "").split("x")[1].trim();
                            if (widthEdit != null) {
                                widthEdit.setText(widthStr);
                            }
                            if (heightEdit != null) {
                                heightEdit.setText(heightStr);
                            }
                            // Going back to the prompt lets the same mode be picked again, since a
                            // spinner fires no event when its current item is reselected. The
                            // resulting event for position 0 is ignored.
                            resolutionSpinner.setSelection(0);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> view) {
                }
            });
        }

        updateFieldsFromSettings();
        super.onBindDialogView(view);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Checks run in order: empty, then odd or non-numeric, then too large, then too small.
        // Example: 1281 x 720 stops at the odd check, and 1920 x 1080 on a 1280x720 screen stops
        // at too large.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (widthEdit.getText().toString().equals("") || heightEdit.getText().toString().equals("")) {
                Toast.makeText(context, R.string.resolution_error_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                if (Integer.parseInt(widthEdit.getText().toString()) % 2 != 0 ||
                        Integer.parseInt(heightEdit.getText().toString()) % 2 != 0) {
                    Toast.makeText(context, R.string.resolution_error_odd, Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException e) {
                // Text that Integer.parseInt rejects ends the save here with an error toast.
                Toast.makeText(context, R.string.resolution_error_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            // These parses sit outside the try; they reuse text that already parsed in the check
            // above.
            if (Integer.parseInt(widthEdit.getText().toString()) > maxWidth ||
                    Integer.parseInt(heightEdit.getText().toString()) > maxHeight) {
                Toast.makeText(context, context.getString(R.string.resolution_error_too_large_prefix) + maxWidth + " x " + maxHeight + context.getString(R.string.resolution_error_too_large_suffix), Toast.LENGTH_SHORT).show();
                return;
            }
            if (Integer.parseInt(widthEdit.getText().toString()) < minWidth ||
                    Integer.parseInt(heightEdit.getText().toString()) < minHeight) {
                Toast.makeText(context, context.getString(R.string.resolution_error_too_small) + minWidth + " x " + minHeight, Toast.LENGTH_SHORT).show();
                return;
            }
            saveValuesToSettings();
            Toast.makeText(context, R.string.resolution_saved, Toast.LENGTH_SHORT).show();
            // Choosing exactly the minimum shows an extra long note after the saved message.
            if (Integer.parseInt(widthEdit.getText().toString()) == minWidth && Integer.parseInt(heightEdit.getText().toString()) == minHeight) {
                Toast.makeText(context, minWidth + " x " + minHeight + " - " + context.getString(R.string.resolution_minimum_note), Toast.LENGTH_LONG).show();
            }
            if (resolutionListener != null) {
                // The listener gets "W x H" with the same separator the spinner entries use.
                resolutionListener.onResolutionSelected(widthEdit.getText().toString() + " x " + heightEdit.getText().toString());
            }
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            Toast.makeText(context, R.string.resolution_cancelled, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }
}
