/*
 * Application-wide lifecycle callback that remembers the live display and USB display activities
 * and reacts when a connect activity is created. A connect launched with a USB action while a
 * display runs makes that display disconnect from its server. A connect launched with a main or
 * view action while the USB display runs is finished at once.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class DisplayActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Set when a display activity is created, and set back to null when any display activity is
     * destroyed.
     */
    SAActivityDisplay displayActivity = null;
    SAActivityDisplayUsb usbDisplayActivity = null;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (activity instanceof SAActivityConnect) {
            if (displayActivity != null) {
                if(activity.getIntent()!=null){
                    String action = activity.getIntent().getAction();
                    // Only actions whose text contains USB trigger the disconnect; a missing
                    // intent or action leaves the display alone.
                    if(action != null && action.contains("USB")){
                        displayActivity.onServerDisconnected();
                    }
                }
            }
        }

        if (activity instanceof SAActivityConnect && usbDisplayActivity != null) {
            //Close a newly launched connect activity while the USB display is running
            if(activity.getIntent()!=null){
                String action = activity.getIntent().getAction();
                if(action != null && (action.contains("MAIN") || action.contains("VIEW"))){
                    activity.finish();
                }
            }
        } else if (activity instanceof SAActivityDisplay){
            displayActivity = (SAActivityDisplay) activity;
        } else if(activity instanceof SAActivityDisplayUsb){
            usbDisplayActivity = (SAActivityDisplayUsb)activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof SAActivityDisplay){
            displayActivity = null;
        } else if(activity instanceof SAActivityDisplayUsb){
            usbDisplayActivity = null;
        }
    }
}
