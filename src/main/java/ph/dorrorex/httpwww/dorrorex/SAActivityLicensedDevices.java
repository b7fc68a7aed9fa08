/*
 * Shows licensed devices in a ListView with the action bar's up arrow enabled. onCreate sets the
 * layout and keeps the list view, and onResume runs after it and on each return to the foreground.
 * There it builds a fixed two-entry list and attaches a new adapter, which replaces any earlier
 * one.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

import ph.dorrorex.beta.R;

public class SAActivityLicensedDevices extends AppCompatActivity {

    /**
     * Assigned in onCreate; onResume needs it to be non-null, which holds because onCreate always
     * runs first.
     */
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licensed_devices);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so this check
        // prevents a crash.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        listView = findViewById(R.id.lvLicensedDevices);
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.activity_licensed_devices,null);
    }
    @Override
    protected void onResume() {
        super.onResume();


        // Arrays.asList returns a fixed-size list, so add or remove calls on it would throw.
        List<LicensedDevice> dataList = Arrays.asList(
                new LicensedDevice("23525af34344", "2023-10-23"),
                new LicensedDevice("hf3098450234", "2023-10-21")
        );
        BaseAdapter listAdapter = new LicensedDeviceAdapter(this,dataList);
        listAdapter.notifyDataSetChanged();
        listView.setAdapter(listAdapter);

    }
}
