/*
 * Launches the app the way the launcher does and checks that the connect screen opens with its
 * server list and menu button visible.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensTheServerListScreen() {
        // The activity is resolved from the manifest, so a wrong launcher entry fails here rather
        // than in later tests.
        SAActivityConnect activity = AppRun.launch();
        ExpandableListView list = activity.findViewById(R.id.list_servers);
        assertNotNull(list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_menu).getVisibility());
    }
}
