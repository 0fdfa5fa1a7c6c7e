package com.prinolix.suaraburung.cendrawasih;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the content view, the toolbar as action bar with its title, and the up button
 * when a parent screen can be reached.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first, since the toolbar lookup below needs it in place.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without the toolbar view skips the action bar setup.
            if (toolbar != null) {
                setActionBar(toolbar);
                // Up is shown only on screens that are not detail screens and have a parent in
                // this app.
                getActionBar().setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
            }
        }
    }

    /**
     * Sets the activity's layout.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends the options menu set up by the activity.
     *
     * @return true, so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
        return true;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns null unless overridden, so nothing is kept across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Called with the toolbar's colours once they are known.
     */
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether one of an activity's parent screens is in this app.
     */
    public static class ParentChecker {

        /**
         * @param activity The activity.
         * @param theme The app's theme family.
         * @return true when a parent class other than the activity itself exists in the app's package.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            String packagePlusDot = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                String className = packagePlusDot + name;
                // The activity's own class is skipped, so a screen listed as its own parent does
                // not count.
                if (className.equals(activity.getClass().getName())) continue;
                try {
                    // Loading the class is the test: a name that does not resolve is a screen
                    // outside this app.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            // An empty parent array also ends here.
            return false;
        }
    }
}
