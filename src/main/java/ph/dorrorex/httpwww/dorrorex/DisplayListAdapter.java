/*
 * Adapter that shows a list of DisplayItem rows, each with its label, its address, an alternating
 * background and an icon for its purchase state. The list is held by reference, so the count and
 * rows follow the caller's list.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

class DisplayListAdapter extends BaseAdapter {


    private final Activity activity;
    /**
     * Raw list; each element is cast to DisplayItem when its row is drawn, so an element of any
     * other type throws ClassCastException.
     */
    private final List items;

    public DisplayListAdapter(Activity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        int viewLayout = R.layout.displayItemLayout;
        // A fresh row is inflated on every call; convertView is not reused.
        View view = LayoutInflater.from(activity).inflate(viewLayout, viewGroup, false);

        TextView labelView = view.findViewById(R.id.labelView);
        labelView.setText(((DisplayItem) items.get(i)).getLabel());

        TextView addressView = view.findViewById(R.id.addressView);
        addressView.setText(((DisplayItem) items.get(i)).getAddress());

        RelativeLayout rowLayout = view.findViewById(R.id.rowLayout);
        int bgColor = Color.parseColor("#ededed");
        int invertColor = Color.WHITE;
        // Even positions get the light gray and odd ones white, so rows 0 and 2 are gray and row 1
        // is white.
        rowLayout.setBackgroundColor(i % 2 == 0 ? bgColor : invertColor);

        ImageView statusIcon = view.findViewById(R.id.statusIcon);

        // Three states set an icon; NotPurchased leaves whatever image the layout declares.
        if (((DisplayItem) items.get(i)).getStatus() == DisplayItem.PurchaseState.Purchased) {
            statusIcon.setImageResource(R.drawable.purchasedIcon);
        }

        if (((DisplayItem) items.get(i)).getStatus() == DisplayItem.PurchaseState.SingleNextToPurchase) {
            statusIcon.setImageResource(R.drawable.singleNextIcon);
        }

        if (((DisplayItem) items.get(i)).getStatus() == DisplayItem.PurchaseState.Inconsistent) {
            statusIcon.setImageResource(R.drawable.inconsistentIcon);
        }

        return view;

    }

}
