/*
 * Hosts the input-device settings screen: headers come from a resource, and two panes are used
 * only on extra-large screens. On create it enables the up button and installs a window-insets
 * listener that pushes the preference list below the status bar or cutout plus the action bar,
 * storing that pixel value in contentTopInset. The pen and touch fragments read the value through
 * getContentTopInset when their views are created and add it to their own list's top padding,
 * adding nothing while it is still zero. The touch fragment also shows one preference's stored
 * value as its summary through the shared static summaryUpdater.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

public class SAActivityInputDevices extends DelegatingPreferenceActivity {
    /**
     * Shared by every bound preference and holds no state. A ListPreference gets the label of the
     * entry matching the new value, and any other preference gets the raw string; returning true
     * lets the new value be saved.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();
            if (!(preference instanceof ListPreference)) {
                preference.setSummary(stringValue);
                return true;
            }
            ListPreference listPreference = (ListPreference)preference;
            // Example: entry values {"0","1"} with labels {"Finger","Stylus"} and new value "1"
            // give index 1 and summary "Stylus"; a value not in the list gives -1, so the summary
            // is cleared to null.
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            return true;
        }
    };
    /**
     * Pixel offset last computed by applyTopInset. It stays 0 until the first insets dispatch, and
     * the fragments treat 0 as nothing to add.
     */
    private int contentTopInset = 0;

    /**
     * Each guard returns without installing the listener, so contentTopInset stays 0. The listener
     * sits on the content view but changes the list's margin, and requestApplyInsets asks for a
     * dispatch right away rather than waiting for the next layout change.
     */
    private void setupWindowInsets() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        View contentView = findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }
        View listView = findViewById(android.R.id.list);
        if (listView == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)layoutParams;
        // The lambda captures this params object and listView, so every later dispatch edits the
        // same layout params.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> this.applyTopInset(params, listView, v, insets));
        ViewCompat.requestApplyInsets(contentView);
    }

    /**
     * Besides listening for changes, this calls the listener once with the value already saved (or
     * "" when the key is absent), so the summary is filled as soon as the screen opens.
     */
    private static void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        if (PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "") != null) {
            summaryUpdater.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        }
    }


    /**
     * Masks screenLayout down to its size bits before comparing; onIsMultiPane uses the result to
     * choose two panes.
     */
    private static boolean isXLargeScreen(Context context) {
        // screen size bucket is xlarge or bigger
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    // Moves the list below the system bars plus the action bar height.
    private WindowInsetsCompat applyTopInset(ViewGroup.MarginLayoutParams params, View listView, View view, WindowInsetsCompat insets) {
        // Example: a 63 px top inset from the system bars and cutout plus a 147 px actionBarSize
        // gives 210. The margin is assigned rather than added to, so repeated dispatches do not
        // pile up.
        int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).top;
        TypedValue typedValue = new TypedValue();
        int actionBarHeight = 0;
        // If the theme has no actionBarSize, only the system-bar part is used.
        if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        int inset = statusBarHeight + actionBarHeight;
        contentTopInset = inset;
        params.topMargin = inset;
        listView.setLayoutParams(params);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    private void enableHomeButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public int getContentTopInset() {
        return contentTopInset;
    }

    /**
     * Only these three fragment class names may be shown; any other name coming from a header or a
     * launch intent is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName) || TouchPreferenceFragment.class.getName().equals(fragmentName) || PenPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List list) {
        loadHeadersFromResource(R.xml.inputDeviceHeaders, list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because setupWindowInsets looks up the content and list
        // views it creates.
        super.onCreate(savedInstanceState);
        enableHomeButton();
        setupWindowInsets();
    }

    @Override
    public boolean onIsMultiPane() {
        return isXLargeScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen instead of navigating to a parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        // Request code 1 is handled by reading the current RECORD_AUDIO permission state, not the
        // grantResult array.
        if (requestCode == 1) {
            AndroidUtil.showAppToast(this, getString(AndroidUtil.hasPermission(this, Manifest.permission.RECORD_AUDIO) ? R.string.recordAudioGranted : R.string.recordAudioDenied), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Loads the pen preferences and, in onViewCreated, shifts its list down by the activity's
     * recorded inset.
     */
    @TargetApi(11)
    public static class PenPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            addPreferencesFromResource(R.xml.penPreferences);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                // Up from the fragment starts the activity again with a plain intent rather than
                // popping back.
                startActivity(new Intent(getActivity(), SAActivityInputDevices.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Activity activity = getActivity();
            if (!(activity instanceof SAActivityInputDevices)) {
                return;
            }
            int inset = ((SAActivityInputDevices)activity).getContentTopInset();
            // If the fragment's view is created before the first insets dispatch, the value is
            // still 0 and no padding is added.
            if (inset <= 0) {
                return;
            }
            View rootView = getView();
            if (rootView == null) {
                return;
            }
            View listView = rootView.findViewById(android.R.id.list);
            if (listView == null) {
                return;
            }
            // The inset is added to the padding the list already has, keeping the layout's own
            // left, right and bottom values.
            listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop() + inset, listView.getPaddingRight(), listView.getPaddingBottom());
        }
    }

    /**
     * Same as the pen fragment but with the touch preferences, plus a live summary for the
     * touch-type setting.
     */
    @TargetApi(11)
    public static class TouchPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            addPreferencesFromResource(R.xml.touchPreferences);
            setHasOptionsMenu(true);
            // The key comes from a string resource; findPreference returns null if the loaded XML
            // has no preference with that key, and the summary binding is then skipped.
            Preference touchTypePreference = findPreference(getString(R.string.ktmTouchTypeKey));
            if (touchTypePreference != null) {
                SAActivityInputDevices.bindPreferenceSummary(touchTypePreference);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SAActivityInputDevices.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Activity activity = getActivity();
            if (!(activity instanceof SAActivityInputDevices)) {
                return;
            }
            int inset = ((SAActivityInputDevices)activity).getContentTopInset();
            if (inset <= 0) {
                return;
            }
            View rootView = getView();
            if (rootView == null) {
                return;
            }
            View listView = rootView.findViewById(android.R.id.list);
            if (listView == null) {
                return;
            }
            listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop() + inset, listView.getPaddingRight(), listView.getPaddingBottom());
        }
    }
}
