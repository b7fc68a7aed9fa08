/*
 * Lists licence entries passed in through the intent and shows the tapped entry's text in a modal
 * dialog. onCreate reads the list from a serializable extra and wires item clicks. onResume builds
 * a new DisplayListAdapter over the same list each time the screen comes back.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * 宣告 SAActivityVolumeLicensing
 */
public class SAActivityVolumeLicensing extends AppCompatActivity
{
    private ListView listView;
    /**
     * Items taken from the intent extra; showLicense indexes into this list by row position, so
     * the adapter must be built from the same list.
     */
    private List licenseItems;

    /**
     * 關閉 dialog
     *
     * @param dialog
     * @param v
     */
    private static void dismissDialog(OptionDialog dialog, View v)
    {
        dialog.dismiss();
    }

    /**
     * 點選選單中 module 所顯示的對話塊
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    private void showLicense(AdapterView parent, View view, int position, long id)
    {
        // show license
        final OptionDialog dialog = new OptionDialog(SAActivityVolumeLicensing.this,
                ProtocolConstants.ClientPlatform.dorrorex,
                getString(R.string.licenseDialogTitle),
                ((DisplayItem) licenseItems.get(position)).getSerial().replace("\n", ""),
                getString(android.R.string.ok),
                null);
        // Not cancelable, so only the OK button closes it; its listener dismisses the dialog.
        dialog.setCancelable(false);
        dialog.setPositiveListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissDialog(dialog, v);
            }
        });
        dialog.show();

    }

    /**
     * 覆寫父類別的 onCreate 方法
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityVolumeLicensing);

        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        LayoutInflater inflator = getLayoutInflater();
        View inflatedView = inflator.inflate(R.layout.activityVolumeLicensing, null);

        // The click handler passes the tapped position to showLicense, which reads that item's
        // serial text with newlines removed.
        listView = (ListView) findViewById(R.id.licenseList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                showLicense(parent, view, position, id);
            }

        });

        // Read before onResume builds the adapter; if the extra is absent, getSerializableExtra
        // returns null.
        licenseItems = (List) getIntent().getSerializableExtra("intent_extra_licensing_item_list");
    }

    /**
     * 覆寫父類別的 onResume 方法
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // A fresh adapter on each resume reads licenseItems again.
        BaseAdapter adapter = new DisplayListAdapter(this, licenseItems);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);

    }
}
