package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists LicensedDevice entries in two-line rows: the device id above, the date below.
 */
class LicensedDeviceAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<LicensedDevice> devices;

    public LicensedDeviceAdapter(Activity activity, List<LicensedDevice> devices) {
        this.activity = activity;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, viewGroup, false);
        }

        LicensedDevice device = devices.get(i);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getDeviceId());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getDate());
        return view;
    }
}
