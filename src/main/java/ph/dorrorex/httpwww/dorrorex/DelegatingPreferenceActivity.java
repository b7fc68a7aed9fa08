/*
 * Lets a PreferenceActivity use AppCompat features by sending content views, menus, titles and
 * lifecycle calls through an AppCompatDelegate. The delegate is built on first use and then
 * reused, so every override below talks to the same instance. Subclasses reach the support action
 * bar through getSupportActionBar.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    /**
     * Built lazily with a null callback, so whichever call comes first, even inside onCreate,
     * creates it.
     */
    private AppCompatDelegate getDelegate() {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }

    ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Content view calls go to the delegate instead of the platform implementation, so the
     * delegate can place them in its own decor.
     */
    @Override
    public void setContentView(int contentView) {
        getDelegate().setContentView(contentView);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().setContentView(view, layoutParams);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().addContentView(view, layoutParams);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The view factory must be installed and the delegate created before super.onCreate, since
        // AppCompat expects its factory in place before any view is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        // As in the other lifecycle hooks, the platform step runs first and the delegate's second.
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().onPostCreate(bundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Only the title goes to the delegate; the color is handled by the platform call alone.
        getDelegate().setTitle(title);
    }

}
