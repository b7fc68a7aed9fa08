/*
 * Groups server entries into an expandable list by their getName() value. Each group key maps to a
 * list of entries with distinct hosts. addDevice posts work to the UI thread, and there
 * insertDevice changes groupKeys and childrenByGroup and calls notifyDataSetChanged, so the
 * adapter's lists are only changed on the thread that draws them. Group and child rows are
 * recycled or inflated, then faded in from low alpha with an enter animation. The animation's
 * direction depends on whether the row's position is past the last one drawn.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * groupKeys fixes the group order by insertion, and childrenByGroup maps each key to its child
 * list; the two are always added to together.
 */
class DeviceListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private HashMap childrenByGroup;
    private List groupKeys;
    /**
     * Starting at -1 makes the first row drawn at position 0 count as moving forward.
     */
    private int lastGroupPosition = -1;
    private int lastChildPosition = -1;

    /**
     * Example: an entry whose name and host are already listed but whose session state differs
     * replaces the old entry at index 0. The same state leaves the list untouched. A new host
     * under a known name is appended to that group, and an unknown name adds a new group.
     */
    private void insertDevice(ServerEntry device) {
        // Hides the empty-list message as soon as any entry arrives; the cast requires the context
        // to be an Activity.
        View statusText = ((Activity) context).findViewById(R.id.server_list_empty_text);
        if (statusText != null)
            statusText.setVisibility(View.INVISIBLE);
        List children;
        boolean isInserted = false;
        boolean isDeviceListed = false;

        for (int i = 0; i < groupKeys.size(); i++) {
            if (groupKeys.get(i).equals(device.getName())) {
                children = (List) childrenByGroup.get(device.getName());
                for (Iterator it = children.iterator(); it.hasNext(); ) {
                    ServerEntry currentDevice = (ServerEntry) it.next();
                    if (currentDevice.getHost().equals(device.getHost())) {
                        if (currentDevice.getServerInfo().isSessionActive() != device.getServerInfo().isSessionActive()) {
                            // The loop breaks right after this change, so the iterator is never
                            // advanced over the modified list.
                            children.remove(currentDevice);
                            children.add(0, device);
                            isInserted = true;
                        }
                        isDeviceListed = true;
                        break;
                    }
                }
                if (isInserted) {
                    childrenByGroup.remove(device.getName());
                    childrenByGroup.put(device.getName(), children);
                    notifyDataSetChanged();
                    return;
                }
                // Already listed with the same state: nothing to refresh
                if (isDeviceListed)
                    return;
                children.add(device);
                childrenByGroup.remove(device.getName());
                childrenByGroup.put(device.getName(), children);
                notifyDataSetChanged();
                return;
            }
        }

        // No group has this name yet, so a new group is appended at the end with this entry as its
        // only child.
        groupKeys.add(device.getName());
        children = new ArrayList();
        children.add(device);
        childrenByGroup.put(device.getName(), children);

        notifyDataSetChanged();
    }

    /**
     * Safe to call from a worker thread, because the change is posted to the UI thread, where the
     * list view reads the adapter.
     */
    public void addDevice(ServerEntry device) {
        ((Activity) context).runOnUiThread(
                () -> insertDevice(device)
        );
    }

    /**
     * Returns the adapter's own map and list, so changes made through them act on the adapter
     * directly.
     */
    public HashMap getChildrenMap() {
        return childrenByGroup;
    }

    public List getGroupKeys() {
        return groupKeys;
    }

    public DeviceListAdapter(Context context) {
        this.context = context;
        this.groupKeys = new ArrayList();
        this.childrenByGroup = new HashMap();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The group's key must be present in the map, which holds because insertDevice adds the
        // key and its list together.
        return ((List) childrenByGroup.get(groupKeys.get(groupPosition))).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        String serverId = ((ServerEntry) getChild(groupPosition, childPosition)).getHost();
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_server, parent, false);
        }
        TextView textView = view.findViewById(R.id.server_item_text);
        if (textView != null) {
            String linkText = context.getString(R.string.server_link_prefix) + serverId;
            SpannableString htmlContent = new SpannableString(linkText);
            htmlContent.setSpan(new UnderlineSpan(), 0, htmlContent.length(), 0);
            textView.setText(htmlContent);
        }
        // The row starts at 0.2 alpha and fades to full over 1000 ms while the enter animation
        // plays. Example: drawing position 4 after position 3 picks item_enter_next, and drawing 2
        // after 3 picks item_enter_previous.
        view.setAlpha(0.2f);
        Animation animation = AnimationUtils.loadAnimation(context, childPosition > lastChildPosition ? R.anim.item_enter_next : R.anim.item_enter_previous);
        if (animation != null) {
            view.startAnimation(animation);
            view.animate().alpha(1.0f).setDuration(1000).start();
        }
        lastChildPosition = childPosition;
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((List) childrenByGroup.get(groupKeys.get(groupPosition))).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupKeys.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupKeys.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // The title and icon come from the group's first child, which exists because a group is
        // only created together with one entry.
        ServerEntry device = (ServerEntry) getChild(groupPosition, 0);
        String deviceName = device.getServerInfo().getName();
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_group_server, parent, false);
        }
        TextView textView = view.findViewById(R.id.server_group_text);
        if (textView != null) {
            textView.setTypeface(null, Typeface.BOLD);
            textView.setText(deviceName);
        }
        ImageView hostIcon = view.findViewById(R.id.server_group_icon);
        if (hostIcon != null) {
            // The icon is shown only while that entry's session is active; otherwise it is GONE
            // and takes no space.
            hostIcon.setVisibility(device.getServerInfo().isSessionActive() ? View.VISIBLE : View.GONE);
        }
        view.setBackgroundColor(Color.parseColor("#d3d3d3"));
        view.setAlpha(0.2f);
        Animation animation = AnimationUtils.loadAnimation(context, groupPosition > lastGroupPosition ? R.anim.item_enter_next : R.anim.item_enter_previous);
        view.startAnimation(animation);
        view.animate().alpha(1.0f).setDuration(1000).start();
        // Remembered so the next group row can pick its animation direction.
        lastGroupPosition = groupPosition;
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
