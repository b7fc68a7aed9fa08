/*
 * Dialog preference for entering an IPv4 address in four octet fields. When the dialog view binds,
 * each field gets a watcher that clears values above 255 and moves focus on after three
 * characters, and the fields are prefilled from AppSettings' secondary address. On OK the octets
 * are joined with dots and stripped of whitespace. The result is written to default shared
 * preferences under the secondary address key only if it matches Patterns.IP_ADDRESS, and a toast
 * reports either outcome.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 宣告 SADialogPreferenceAutomaticConnectIp
 */
class SADialogPreferenceAutomaticConnectIp extends DialogPreference
{
    /**
     * Set in onBindDialogView; if any is still null, onClick shows the missing-fields toast
     * instead.
     */
    private EditText octet1,
                     octet2,
                     octet3,
                     octet4;
    /**
     * Used for strings, preferences and toasts; it is cast to Activity for toasts, so the
     * preference must be created with an activity context.
     */
    private final Context context;
    private final AppSettings settings;

    /**
     * constructor
     *
     * @param context
     * @param attrs
     */
    public SADialogPreferenceAutomaticConnectIp(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.settings = AppSettings.getInstance();
        // Attaches the application context only when AppSettings has no preferences yet, so
        // getSecondaryAddress can be answered later.
        if(settings.getPreferences() == null){
            settings.attachContext(context.getApplicationContext());
        }
        setDialogLayoutResource(R.layout.dialogAutomaticConnectIp);
    }

    /**
     * 實作 onBindDialogView 方法
     *
     * @param view
     */
    @Override
    protected void onBindDialogView(View view)
    {
        octet1 = view.findViewById(R.id.ipOctet1);
        octet2 = view.findViewById(R.id.ipOctet2);
        octet3 = view.findViewById(R.id.ipOctet3);
        octet4 = view.findViewById(R.id.ipOctet4);

        // The array lets each watcher find the next field by index; (index + 1) % 4 sends focus
        // from the fourth field back to the first.
        final EditText[] octets = new EditText[]{octet1, octet2, octet3, octet4};
        for (int i = 0; i < 4; i++)
        {
            // Copied to a final local so the anonymous watcher can capture it.
            final int index = i;
            octets[i].addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable text)
                {
                    // Only a three-character entry is checked: "300" is cleared, "192" moves focus
                    // on, and "25" waits for more input.
                    if (text.length() == 3)
                    {
                        // If the octet is bigger than 255 then clear field, otherwise move to the next one.
                        if (Integer.parseInt(text.toString()) > 255)
                        {
                            text.clear();
                        }
                        else
                        {
                            octets[(index + 1) % 4].requestFocus();
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

            });
        }
        // Prefill the fields from the saved address
        String lastIp = settings.getSecondaryAddress();
        if (lastIp != null && !lastIp.equals(""))
        {
            String[] octetValues = lastIp.split("\\.");
            octet1.setText(octetValues[0]);
            octet2.setText(octetValues[1]);
            octet3.setText(octetValues[2]);
            octet4.setText(octetValues[3]);
        }
        super.onBindDialogView(view);
    }

    /**
     * 實作 onClick 方法，為此介面，當 ok 被按下，則 add SharedPreferences
     *
     * @param dialog
     * @param which
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Cancel and any other button leave the stored address unchanged.
        if (which != DialogInterface.BUTTON_POSITIVE)
        {
            // Not ok button
            return;
        }

        if (octet1 == null || octet2 == null || octet3 == null || octet4 == null)
        {
            AndroidUtil.showAppToast(
                    (Activity) context,
                    context.getResources().getString(R.string.ipFieldsMissingMessage),
                    Toast.LENGTH_SHORT);
            return;
        }

        String ipAddr = octet1.getText().toString() +
                "." + octet2.getText().toString() +
                "." + octet3.getText().toString() +
                "." + octet4.getText().toString();
        // Removing whitespace lets " 10 . 0 . 0 . 5 " validate as 10.0.0.5.
        ipAddr = ipAddr.replaceAll("\\s+", ""); // remove all whitespaces

        // Only a string matching Patterns.IP_ADDRESS is stored under secondaryAddressKey. Anything
        // else writes nothing and shows the invalid-address toast.
        if (Patterns.IP_ADDRESS.matcher(ipAddr).matches())
        {
            AndroidUtil.showAppToast(
                    (Activity) context,
                    context.getResources().getString(R.string.ipSavedMessage),
                    Toast.LENGTH_SHORT);
            // save only valid ip address
            SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            // Stored under secondaryAddressKey, which AppSettings.getSecondaryAddress is read from
            // when the dialog next binds.
            prefEditor.putString(context.getString(R.string.secondaryAddressKey), ipAddr);
            // apply writes in the background; the success toast has already been shown.
            prefEditor.apply();
        }
        else
        {
            AndroidUtil.showAppToast(
                    (Activity) context,
                    context.getResources().getString(R.string.ipInvalidMessage),
                    Toast.LENGTH_SHORT);
        }
    }
}
