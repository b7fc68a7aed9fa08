/*
 * Collects an IPv4 address through four separate fields and offers recently used addresses from
 * AppSettings in a spinner. The owner must set the connect and cancel listeners before the dialog
 * is first shown, because onCreate reads them then. onCreate also fills the field array that
 * getIpAddress and isValidIpAddress read. Each field moves focus on after three digits, and
 * picking a recent entry splits it across the four fields.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

class IpAddressDialog extends Dialog {
    /**
     * Filled in onCreate. Before that every slot is null, so reading the address earlier throws.
     */
    private EditText[] ipFields = new EditText[4];
    private Context context;
    private View.OnClickListener connectListener;
    private View.OnClickListener cancelListener;
    private AppSettings settings;

    /**
     * When the recent list is empty, shows the no-recent label and hides the spinner; otherwise
     * binds the list to the spinner. Each recent entry must split on dots into at least four
     * parts, or selecting it throws.
     */
    private void populateIpSpinner()
    {
        final List recent = settings.getRecentList();
        final Spinner spinner = findViewById(R.id.recentSpinner);
        if (spinner != null && recent.size() == 0) {
            View textView = findViewById(R.id.noRecentLabel);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
            // INVISIBLE keeps the spinner's space in the layout, unlike GONE.
            spinner.setVisibility(View.INVISIBLE);
            return;
        }

        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context.getApplicationContext(), android.R.layout.simple_spinner_item, recent);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (spinner != null) {
            spinner.setAdapter(spinnerArrayAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    String addr = (String) recent.get(position);
                    String[] segments = addr.split("\\.");
                    ipFields[0].setText(segments[0]);
                    ipFields[1].setText(segments[1]);
                    ipFields[2].setText(segments[2]);
                    ipFields[3].setText(segments[3]);
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });
        }
    }

    public String getIpAddress() {
        String ipAddress = ipFields[0].getText().toString() + "." +
                ipFields[1].getText().toString() + "." +
                ipFields[2].getText().toString() + "." +
                ipFields[3].getText().toString();
        ipAddress = ipAddress.replaceAll("\\s+","");
        return ipAddress;
    }

    public boolean isValidIpAddress() {
        final String ipAddress = getIpAddress();
        return Patterns.IP_ADDRESS.matcher(ipAddress).matches();
    }

    public void setCancelListener(final View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setConnectListener(final View.OnClickListener listener) {
        connectListener = listener;
    }

    /**
     * Attaches the application context to the AppSettings singleton only when it has no
     * preferences yet, so an existing attachment is kept.
     */
    public IpAddressDialog(final Context context) {
        super(context);
        this.context = context;

        settings = AppSettings.getInstance();
        if (settings.getPreferences() == null) {
            Context appContext = context.getApplicationContext();
            settings.attachContext(appContext);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ipAddressDialog);

        Button button = findViewById(R.id.connectButton);
        if (button != null) {
            // The connect label switches on whether sync is enabled in settings.
            String text = (settings.isSyncEnabled() ? context.getString(R.string.connectButtonSyncText) : context.getString(R.string.connectButtonText));
            button.setText(text);
            button.setOnClickListener(connectListener);
        }

        button = findViewById(R.id.cancelButton);
        if (button != null) {
            button.setOnClickListener(cancelListener);
        }

        ipFields[0] = findViewById(R.id.ipField1);
        ipFields[1] = findViewById(R.id.ipField2);
        ipFields[2] = findViewById(R.id.ipField3);
        ipFields[3] = findViewById(R.id.ipField4);

        for(int x = 0; x < 4; x++) {
            final int index = x;
            ipFields[x].addTextChangedListener(new TextWatcher() {
                                                   @Override
                                                   public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                                                                 final int after) {
                                                   }

                                                   @Override
                                                   public void onTextChanged(final CharSequence s, final int start, final int before,
                                                                             final int count) {
                                                   }

                                                   @Override
                                                   public void afterTextChanged(final Editable s) {
                                                       // At three characters a field is full. A value above
                                                       // 255 clears it; otherwise focus moves to the next
                                                       // field, wrapping from the fourth back to the first.
                                                       // For example, "256" is cleared, while "192" jumps
                                                       // ahead.
                                                       if (s.length() == 3) {
                                                           if (Integer.parseInt(s.toString()) > 255) {
                                                               s.clear();
                                                           } else {
                                                               ipFields[(index + 1) % 4].requestFocus();
                                                           }
                                                       }
                                                   }
                                               }
            );
        }

        populateIpSpinner();
    }
}
