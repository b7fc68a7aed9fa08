/*
 * Runs the settings screen as a header-based preference activity. Headers load from an XML
 * resource, and the header for the extended page is dropped unless AppSettings.debugEnabled is
 * set; isValidFragment admits only the same fragment classes. onCreate registers a USB detach
 * receiver, which onDestroy unregisters, and installs an insets listener. That listener stores the
 * status-bar, cutout and action-bar height in topInset and uses it as the header list's top
 * margin. Each nested PreferenceFragment reads the value through getTopInset in onViewCreated and
 * adds it to its own list's top padding, and an intent extra makes onPostCreate open the
 * compression page directly.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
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

import ph.dorrorex.httpwww.dorrorex.ProtocolConstants.NameDisplayMode;

/**
 * 宣告 SAActivitySettings
 */
public class SAActivitySettings extends DelegatingPreferenceActivity
{
    /**
     * Header list filled by onBuildHeaders; onPostCreate scans it for the compression header and
     * returns early while it is still null.
     */
    private List headers;
    /**
     * Receiver returned by AndroidUtil.registerUsbDetachNotice in onCreate, kept so onDestroy can
     * unregister it.
     */
    private BroadcastReceiver usbReceiver;

    /**
     * Pixel distance from the window top to below the action bar. applyTopInset writes it and the
     * nested fragments read it through getTopInset; it stays 0 until the first insets dispatch.
     */
    private int topInset = 0;

    /**
     * Installs the insets listener on the content view. It returns without installing anything if
     * the content view or the list is missing, or if the list's layout params carry no margins;
     * topInset then stays 0 and no fragment is shifted.
     */
    private void setupInsets()
    {
        // Keeps the decor view fitting the system windows before the extra margin is computed
        // below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        View content = findViewById(android.R.id.content);
        if (content == null)
        {
            return;
        }

        View listView = findViewById(android.R.id.list);
        if (listView == null)
        {
            return;
        }

        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams))
        {
            return;
        }

        // Held in a final local so the lambda changes this same params object on every insets
        // dispatch.
        final ViewGroup.MarginLayoutParams listParams = (ViewGroup.MarginLayoutParams) lp;

        ViewCompat.setOnApplyWindowInsetsListener(
                content,
                (v, insets) -> applyTopInset(listParams, listView, v, insets));
        // Forces an insets pass now, so topInset is set without waiting for a later layout change.
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Insets callback that adds the top inset of the system bars and display cutout to the theme's
     * action bar height. It stores the sum in topInset and applies it as the list's top margin.
     * Example: a 24px status bar plus a 56dp bar at density 2 gives 24 + 112 = 136. The insets are
     * returned unconsumed, so child views still receive them.
     */
    private WindowInsetsCompat applyTopInset(
            ViewGroup.MarginLayoutParams listParams,
            View listView,
            View v,
            WindowInsetsCompat insets)
    {
        // The combined type mask yields one top value that covers both the status bar area and any
        // cutout.
        int baseTop = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).top;

        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // If the theme does not resolve actionBarSize, actionBarHeight stays 0 and only the system
        // inset is used.
        if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true))
        {
            // Converts the theme's complex dimension value (for example 56dp) into pixels for the
            // current display density.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        topInset = baseTop + actionBarHeight;
        listParams.topMargin = topInset;
        // Setting the params again makes the list lay out with the new margin.
        listView.setLayoutParams(listParams);
        return insets;
    }

    /**
     * Shows the up arrow only when an action bar is available; with none, nothing changes.
     */
    private void enableHomeUp()
    {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shared change listener that copies a preference's new value into its summary. A
     * ListPreference shows the matching display entry instead: with values {"0","1"} and entries
     * {"Low","High"}, value "1" shows "High". A value that is not in the list gives index -1 and a
     * null summary. Returning true lets the new value be stored.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            String summary = value.toString();
            CharSequence summaryText = summary;

            if (preference instanceof ListPreference)
            {
                ListPreference list = (ListPreference) preference;
                int index = list.findIndexOfValue(summary);
                summaryText = (index >= 0) ? list.getEntries()[index] : null;
            }
            preference.setSummary(summaryText);
            return true;
        }
    };

    /**
     * Attaches summaryListener and then calls it once with the stored string (default empty), so
     * the summary is filled before the user changes anything.
     */
    private static void initSummary(Preference preference)
    {
        preference.setOnPreferenceChangeListener(summaryListener);
        if (PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "") != null)
        {
            summaryListener.onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        }
    }

    /**
     * Masks the size bits out of screenLayout and compares them against the xlarge constant; a
     * large-size screen, for example, returns false.
     */
    private static boolean isXLargeScreen(Context context)
    {
        Configuration config = context.getResources().getConfiguration();
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * 覆寫父類別的 isValidFragment 方法
     *
     * @param fragmentName
     * @return
     */
    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // Fragments the header list is allowed to launch. ExtendedPreferenceFragment passes only
        // when debugEnabled is true, which matches its removal in onBuildHeaders.
        return (PreferenceFragment.class.getName().equals(fragmentName) ||
                CompressionPreferenceFragment.class.getName().equals(fragmentName) ||
                ResolutionPreferenceFragment.class.getName().equals(fragmentName) ||
                RotationPreferenceFragment.class.getName().equals(fragmentName) ||
                ConnectionPreferenceFragment.class.getName().equals(fragmentName) ||
                MenuPreferenceFragment.class.getName().equals(fragmentName) ||
                AudioPreferenceFragment.class.getName().equals(fragmentName) ||
                (AppSettings.debugEnabled && ExtendedPreferenceFragment.class.getName().equals(fragmentName)));
    }

    @Override
    public void onBackPressed()
    {
        // Reports RESULT_OK to the caller before the default back handling closes the activity.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * 覆寫父類別的 onBuildHeaders 方法
     *
     * @param target
     */
    @Override
    public void onBuildHeaders(List target)
    {
        // Fills target from the header XML; the rest of the method only prunes it.
        loadHeadersFromResource(R.xml.preferenceHeaders, target);

        // Outside debug mode, the first header whose fragment is ExtendedPreferenceFragment is
        // removed, and only that one.
        if (!AppSettings.debugEnabled)
        {
            PreferenceActivity.Header toRemove = null;

            // The match is removed after the loop, because removing it during the for-each
            // iteration would throw ConcurrentModificationException.
            for (Object headerObj : target)
            {
                PreferenceActivity.Header header = (PreferenceActivity.Header) headerObj;

                if (header.fragment.equals(ExtendedPreferenceFragment.class.getName()))
                {
                    toRemove = header;
                    break;
                }
            }

            if (toRemove != null)
            {
                target.remove(toRemove);
            }
        }

        // Keeps the pruned list so onPostCreate can look up headers by fragment class.
        headers = target;
    }

    /**
     * 覆寫父類別的 onCreate
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registered here and released in onDestroy, so the receiver lives exactly as long as the
        // activity.
        usbReceiver = AndroidUtil.registerUsbDetachNotice(this);
        enableHomeUp();
        // Needs the content view and its list to be present already; otherwise setupInsets returns
        // with no effect.
        setupInsets();
    }

    /**
     * 覆寫父類別的 onDestroy
     */
    @Override
    protected void onDestroy()
    {
        // The null check skips unregistering when registration returned no receiver.
        if (usbReceiver != null)
        {
            unregisterReceiver(usbReceiver);
        }

        super.onDestroy();
    }

    /**
     * 覆寫 onIsMultiPane，在特大螢幕上使用多窗格
     *
     * @return
     */
    @Override
    public boolean onIsMultiPane()
    {
        // Multi-pane layout is used only on xlarge screens; smaller screens show the header list
        // and each page separately.
        return isXLargeScreen(this);
    }

    /**
     * 覆寫父類別的 onOptionsItemSelected 方法，按下 home 時結束此畫面
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow returns RESULT_OK and closes the screen, the same result as back.
        if (item.getItemId() == android.R.id.home)
        {
            setResult(RESULT_OK);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 覆寫父類別的 onPostCreate 函式
     *
     * @param savedInstanceState
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        Intent intent = getIntent();

        // When the activity is launched with the encoding navigation extra, the first header whose
        // fragment is CompressionPreferenceFragment is opened as if the user had tapped it. This
        // runs after onCreate, when the headers are expected to be built.
        if (intent != null && intent.hasExtra("ph.dorrorex.httpwww.dorrorex.EXTRA_MESSAGE_NAVIGATE_ENCODING"))
        {
            // With no headers built there is nothing to open, so the extra is ignored.
            if (headers == null)
            {
                return;
            }

            for (int i = 0; i < headers.size(); i++)
            {
                PreferenceActivity.Header h = (PreferenceActivity.Header) headers.get(i);

                // Skips headers that have no fragment class before comparing names.
                if (h.fragment != null && h.fragment.equals(CompressionPreferenceFragment.class.getName()))
                {
                    onHeaderClick(h, i);
                    break;
                }
            }
        }
    }

    /**
     * Audio page: inflates its preferences from XML, handles the up item and shifts its list below
     * the action bar.
     */
    @TargetApi(11)
    public static class AudioPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.audioPreferences);
            // Without this, the fragment's onOptionsItemSelected would not receive the home item.
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == android.R.id.home)
            {
                // Up starts the settings activity with an explicit intent and reports the item as
                // handled.
                startActivity(new Intent(getActivity(), SAActivitySettings.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Adds the activity's topInset to the list's existing top padding. It does nothing if the
         * fragment is hosted by another activity, if the inset is still 0 because no insets pass
         * has run, or if there is no list view.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            Activity activity = getActivity();
            if (!(activity instanceof SAActivitySettings))
                return;

            int inset = ((SAActivitySettings) activity).getTopInset();
            // Zero or negative means insets have not been applied yet, so no offset is added.
            if (inset <= 0)
                return;

            View root = getView();
            if (root == null)
                return;

            View list = root.findViewById(android.R.id.list);
            if (list != null)
            {
                list.setPadding(list.getPaddingLeft(), list.getPaddingTop() + inset,
                        list.getPaddingRight(), list.getPaddingBottom());
            }
        }
    }

    /**
     * Compression page: binds value summaries for the compression, color depth and frame rate
     * preferences.
     */
    @TargetApi(11)
    public static class CompressionPreferenceFragment extends PreferenceFragment
    {
        /**
         * 覆寫 onCreate 函式
         *
         * @param savedInstanceState
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.compressionPreferences);
            setHasOptionsMenu(true);

            // Each key may be absent from the inflated XML, hence the null checks before
            // initSummary.
            Preference pref1 = findPreference(getString(R.string.compressionKey));
            Preference pref2 = findPreference(getString(R.string.colorDepthKey));
            Preference pref3 = findPreference(getString(R.string.fpsKey));

            if (pref1 != null)
            {
                initSummary(pref1);
            }

            if (pref2 != null)
            {
                initSummary(pref2);
            }

            if (pref3 != null)
            {
                initSummary(pref3);
            }
        }

        /**
         * 描述觸碰到 action bar 裡面 item 的反應
         *
         * @param item
         * @return
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == android.R.id.home)
            {
                // Same up handling as the audio page: the settings activity is started again.
                startActivity(new Intent(getActivity(), SAActivitySettings.class));

                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Shifts the list by topInset, with the same guards as the audio page.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            Activity activity = getActivity();
            if (!(activity instanceof SAActivitySettings))
                return;

            int inset = ((SAActivitySettings) activity).getTopInset();
            if (inset <= 0)
                return;

            View root = getView();
            if (root == null)
                return;

            View list = root.findViewById(android.R.id.list);
            if (list != null)
            {
                list.setPadding(list.getPaddingLeft(), list.getPaddingTop() + inset,
                        list.getPaddingRight(), list.getPaddingBottom());
            }
        }
    }

    /**
     * Debug-only page, reachable only when isValidFragment and onBuildHeaders keep it; binds the
     * bitmap config summary.
     */
    @TargetApi(11)
    public static class ExtendedPreferenceFragment extends PreferenceFragment
    {
        /**
         * 覆寫 onCreate 函式
         *
         * @param savedInstanceState
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.extendedPreferences);
            setHasOptionsMenu(true);

            // Only this key gets a live summary on this page; other preferences keep the summaries
            // from their XML.
            Preference pref1 = findPreference(getString(R.string.bitmapConfigKey));

            if (pref1 != null)
            {
                initSummary(pref1);
            }
        }

        /**
         * 描述觸碰到 action bar 裡面 item 的反應
         *
         * @param item
         * @return
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SAActivitySettings.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Same top-inset padding as the other pages.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            Activity activity = getActivity();
            if (!(activity instanceof SAActivitySettings))
                return;

            int inset = ((SAActivitySettings) activity).getTopInset();
            if (inset <= 0)
                return;

            View root = getView();
            if (root == null)
                return;

            View list = root.findViewById(android.R.id.list);
            if (list != null)
            {
                list.setPadding(list.getPaddingLeft(), list.getPaddingTop() + inset,
                        list.getPaddingRight(), list.getPaddingBottom());
            }
        }
    }

    /**
     * Resolution page: records the device's real screen size in AppSettings, updates the
     * resolution dialog's summary when a size is picked, and redraws the summary from the saved
     * size on each resume.
     */
    @TargetApi(11)
    public static class ResolutionPreferenceFragment extends PreferenceFragment
    {
        /**
         * 覆寫 onCreate 函式
         *
         * @param savedInstanceState
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.resolutionPreferences);
            setHasOptionsMenu(true);
            // store the device's real screen size

            if (getActivity() != null)
            {
                // The real screen size pair is read once per component; first is passed as width
                // and second as height.
                AppSettings.getInstance().setNativeResolution(
                        (Integer) AndroidUtil.getRealScreenSize(getActivity()).first,
                        (Integer) AndroidUtil.getRealScreenSize(getActivity()).second);
            }

            // The cast requires the resolution key to be bound to SADialogPreferenceResolution in
            // the XML; any other type throws ClassCastException.
            SADialogPreferenceResolution dialog = (SADialogPreferenceResolution) findPreference(getString(R.string.resolutionKey));

            if (dialog != null)
            {
                dialog.setResolutionListener(new SADialogPreferenceResolution.ResolutionListener()
                {
                    @Override
                    public void onResolutionSelected(String summary)
                    {
                        // The dialog passes a ready-made summary string, which is shown unchanged.
                        dialog.setSummary(summary);
                    }
                });
            }
        }

        /**
         * 描述觸碰到 action bar 裡面 item 的反應
         *
         * @param item
         * @return
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SAActivitySettings.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Rebuilt on every resume from AppSettings, giving text such as "1280 x 720".
            SADialogPreferenceResolution resolution = (SADialogPreferenceResolution) findPreference(getString(R.string.resolutionKey));
            if (resolution != null)
            {
                resolution.setSummary(
                        AppSettings.getInstance().getSavedWidth() +
                                " x " +
                                AppSettings.getInstance().getSavedHeight());
            }
        }

        /**
         * Same top-inset padding as the other pages.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            Activity activity = getActivity();
            if (!(activity instanceof SAActivitySettings))
                return;

            int inset = ((SAActivitySettings) activity).getTopInset();
            if (inset <= 0)
                return;

            View root = getView();
            if (root == null)
                return;

            View list = root.findViewById(android.R.id.list);
            if (list != null)
            {
                list.setPadding(list.getPaddingLeft(), list.getPaddingTop() + inset,
                        list.getPaddingRight(), list.getPaddingBottom());
            }
        }
    }

    /**
     * Rotation page: XML preferences only, with the shared up handling and top inset.
     */
    @TargetApi(11)
    public static class RotationPreferenceFragment extends PreferenceFragment
    {
        /**
         * 覆寫 onCreate 函式
         *
         * @param savedInstanceState
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.rotationPreferences);
            setHasOptionsMenu(true);
        }

        /**
         * 描述觸碰到 action bar 裡面 item 的反應
         *
         * @param item
         * @return
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SAActivitySettings.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Same top-inset padding as the other pages.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            Activity activity = getActivity();
            if (!(activity instanceof SAActivitySettings))
                return;

            int inset = ((SAActivitySettings) activity).getTopInset();
            if (inset <= 0)
                return;

            View root = getView();
            if (root == null)
                return;

            View list = root.findViewById(android.R.id.list);
            if (list != null)
            {
                list.setPadding(list.getPaddingLeft(), list.getPaddingTop() + inset,
                        list.getPaddingRight(), list.getPaddingBottom());
            }
        }
    }

    /**
     * Connection page. The mode list enables either the host text field or the address dialog, and
     * onPause falls back to mode OFF when the chosen mode lacks its address.
     */
    @TargetApi(11)
    public static class ConnectionPreferenceFragment extends PreferenceFragment
    {
        /**
         * Returns the AppSettings singleton, calling init with the activity first whenever one is
         * attached.
         */
        private AppSettings getSettings(Activity currentActivity)
        {
            AppSettings connection = AppSettings.getInstance();
            if (currentActivity != null)
            {
                connection.init(currentActivity);
            }
            return connection;
        }

        /**
         * 覆寫 onCreate 函式
         *
         * @param savedInstanceState
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.connectionPreferences);
            setHasOptionsMenu(true);

            // The casts require these keys to be bound to these preference types in the connection
            // XML.
            ListPreference connectionMode = (ListPreference) findPreference(getString(R.string.connectionModeKey));
            EditTextPreference host = (EditTextPreference) findPreference(getString(R.string.lastIpKey));
            SADialogPreferenceAutomaticConnectIp ip = (SADialogPreferenceAutomaticConnectIp) findPreference(getString(R.string.secondaryAddressKey));

            // The mode listener is installed only when all three preferences exist.
            if (connectionMode != null && host != null && ip != null)
            {
                connectionMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object coupledValue)
                    {
                        // Returning false rejects the change, so the value is not stored.
                        if (!(preference instanceof ListPreference))
                            return false;

                        // List values are enum ordinals written as strings. A value equal to
                        // HOSTNAME's ordinal enables only the host field, IP's ordinal enables
                        // only the address dialog, and any other value disables both.
                        String summary = (String) coupledValue;
                        host.setEnabled(summary.equals(String.valueOf(NameDisplayMode.HOSTNAME.ordinal())));
                        ip.setEnabled(summary.equals(String.valueOf(NameDisplayMode.IP.ordinal())));
                        return true;
                    }
                });
            }
        }

        /**
         * 描述觸碰到 action bar 裡面 item 的反應
         *
         * @param item
         * @return
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SAActivitySettings.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Before leaving the page, the mode is set to OFF if IP is chosen with an empty secondary
         * address, or HOSTNAME with an empty last IP, and a long toast explains why. These checks
         * run before super.onPause.
         */
        @Override
        public void onPause()
        {
            Activity currentActivity = getActivity();
            AppSettings connection = getSettings(currentActivity);

            if (connection.getConnectionMode() == NameDisplayMode.IP &&
                    connection.getSecondaryAddress().isEmpty())
            {
                connection.setConnectionMode(NameDisplayMode.OFF);
                if (currentActivity != null)
                {
                    AndroidUtil.showAppToast(
                            currentActivity,
                            currentActivity.getApplicationContext().getString(R.string.ipMissingMessage),
                            Toast.LENGTH_LONG);
                }
            }

            // Same fallback for hostname mode, checked against the last IP value.
            if (connection.getConnectionMode() == NameDisplayMode.HOSTNAME &&
                    connection.getLastIp().isEmpty())
            {
                connection.setConnectionMode(NameDisplayMode.OFF);
                if (currentActivity != null)
                {
                    AndroidUtil.showAppToast(
                            currentActivity,
                            currentActivity.getApplicationContext().getString(R.string.hostnameMissingMessage),
                            Toast.LENGTH_LONG);
                }
            }

            super.onPause();
        }

        /**
         * Puts the mode AppSettings reports back into the list as its ordinal string and enables
         * the matching input, before super.onResume.
         */
        @Override
        public void onResume()
        {
            AppSettings connection = getSettings(getActivity());
            ListPreference connectionModeList = (ListPreference) findPreference(getString(R.string.connectionModeKey));
            EditTextPreference connectionHost = (EditTextPreference) findPreference(getString(R.string.lastIpKey));
            SADialogPreferenceAutomaticConnectIp connectionIp = (SADialogPreferenceAutomaticConnectIp) findPreference(getString(R.string.secondaryAddressKey));

            if (connectionModeList != null && connectionHost != null && connectionIp != null)
            {
                // setValue does not call the change listener, so the enable states are set
                // explicitly below.
                connectionModeList.setValue(String.valueOf(connection.getConnectionMode().ordinal()));
                connectionHost.setEnabled(connection.getConnectionMode() == NameDisplayMode.HOSTNAME);
                connectionIp.setEnabled(connection.getConnectionMode() == NameDisplayMode.IP);
            }
            super.onResume();
        }

        /**
         * Same top-inset padding as the other pages.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            Activity activity = getActivity();
            if (!(activity instanceof SAActivitySettings))
                return;

            int inset = ((SAActivitySettings) activity).getTopInset();
            if (inset <= 0)
                return;

            View root = getView();
            if (root == null)
                return;

            View list = root.findViewById(android.R.id.list);
            if (list != null)
            {
                list.setPadding(list.getPaddingLeft(), list.getPaddingTop() + inset,
                        list.getPaddingRight(), list.getPaddingBottom());
            }
        }
    }

    /**
     * Menu page: XML preferences with the shared up handling and top inset.
     */
    @TargetApi(11)
    public static class MenuPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.menuPreferences);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SAActivitySettings.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Same top-inset padding as the other pages.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);

            Activity activity = getActivity();
            if (!(activity instanceof SAActivitySettings))
                return;

            int inset = ((SAActivitySettings) activity).getTopInset();
            if (inset <= 0)
                return;

            View root = getView();
            if (root == null)
                return;

            View list = root.findViewById(android.R.id.list);
            if (list != null)
            {
                list.setPadding(list.getPaddingLeft(), list.getPaddingTop() + inset,
                        list.getPaddingRight(), list.getPaddingBottom());
            }
        }
    }

    /**
     * Read by each nested page's onViewCreated; it returns 0 until the first insets dispatch.
     */
    public int getTopInset()
    {
        return topInset;
    }

}
