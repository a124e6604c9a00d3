package com.mivorio.dev781143.app1042051;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's screens: the content view, the toolbar with its title, Up when a parent screen is
 * reachable, the toolbar theme's colours and the delayed ad hook.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** True when the activity names a parent screen; flavour is the theme family asked for. */
        public boolean isReachable(Activity activity, String flavour) {
            // Depends only on the activity's own parent list; flavour does not change the answer,
            // and any other activity type gives false.
            return activity instanceof MivorioActivity
                    && ((MivorioActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    /**
     * Keeps onDelayedAdLoad to one post per instance, though onStart runs each time the screen
     * comes back.
     */
    private boolean adLoadPosted;

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The class names of the parent screens. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The toolbar theme's colours; -1 stands for none. */
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
    }

    /** Runs once, after the screen first started. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set right after the framework's onCreate, so its views exist before
        // onPostCreate reaches the toolbar.
        setContentView();
    }

    /** The screen has set up its views in onCreate, so the toolbar's colours can reach them now. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final ActionBar toolbar = getSupportActionBar();
        if (isToolbarEnabled() && toolbar != null) {
            // The Up arrow shows only when the subclass reports a reachable parent; the default is
            // false.
            toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme without toolbar_theme resolves to 0, and -1 then stands for no colour. The
            // accent is always passed as -1 here.
            onToolbarSwatchReady(theme != 0 ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1, -1);
        } else if (toolbar != null) {
            // A disabled toolbar that is present is hidden rather than left blank.
            toolbar.hide();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // Posting defers the hook to the main thread after onStart returns, once the decor
            // view is attached.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The menu is already inflated; the flag would add the common items, which this app has none of. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes this screen, returning to whatever screen is below it.
        finish();
        return true;
    }
}
