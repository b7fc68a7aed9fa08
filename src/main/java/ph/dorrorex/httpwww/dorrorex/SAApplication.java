/*
 * Application entry point that registers a DisplayActivityTracker to receive lifecycle callbacks
 * for the app's activities.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.app.Application;

/**
 * 宣告 SAApplication
 */
public class SAApplication extends Application
{

    /**
     * 覆寫父類別的 onCreate 函式
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        registerActivityLifecycleCallbacks(new DisplayActivityTracker());
    }

}
