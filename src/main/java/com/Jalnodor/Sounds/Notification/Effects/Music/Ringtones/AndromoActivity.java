package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's activities: sets the content view, the toolbar and its colours, and the
 * Up navigation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether an activity's parent can be reached with the toolbar's Up button.
     */
    public static class ParentChecker {

        /**
         * Returns whether the activity's parent can be reached: only in the material navigation
         * style, and only when the manifest names a parent activity.
         *
         * @param activity the activity
         * @param navigationStyle the navigation style, such as "material"
         * @return whether the parent is reachable
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && null != NavUtils.getParentActivityName(activity);
        }
    }

    /**
     * Sets the activity's content view.
     */
    protected abstract void setContentView();

    /**
     * Returns whether the activity shows a toolbar.
     *
     * @return whether the toolbar is enabled
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Returns whether the parent activity is reachable.
     *
     * @return whether the parent is reachable
     */
    protected abstract boolean isParentReachable();

    /**
     * Returns whether this is a detail activity, which always offers Up.
     *
     * @return whether this is a detail activity
     */
    protected abstract boolean isDetailActivity();

    /**
     * Returns whether to tint the status bar with the theme's dark primary colour.
     *
     * @return whether to tint the window
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Returns the names of the app's activities that can be parents.
     *
     * @return the class names
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Returns the title to report to analytics.
     *
     * @return the title
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Returns the activity type to report to analytics.
     *
     * @return the type
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called with the toolbar colours once the activity is created.
     *
     * @param color the toolbar background colour, or -1 for none
     * @param textColor the toolbar text colour, or -1 to take it from the toolbar theme
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (null != toolbar) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (null != actionBar) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has built its views by now, so the colours reach all of them.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Ads load once the first frame is on its way.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Called when the ads can be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the title shown in the toolbar.
     *
     * @param titleRes the title's string resource
     */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Finishes the options menu that a subclass has inflated; the base adds no items of its own.
     *
     * @param inflater the menu inflater
     * @param menu the menu
     * @param isDetail whether the menu belongs to a detail activity
     * @return true to show the menu
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
