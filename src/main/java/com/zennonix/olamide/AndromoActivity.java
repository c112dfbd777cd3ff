package com.zennonix.olamide;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of the app's screens: content view, action bar title and up arrow, toolbar colours. */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int bgColor = ThemeUtils.getAttrColor(this, android.R.attr.colorPrimary);
        // The action bar's own theme gives its icon colour; -1 lets the screen look it up itself.
        int iconColor = -1;
        int actionBarTheme = ThemeUtils.getAttrResourceId(this, android.R.attr.actionBarTheme);
        if (actionBarTheme != 0) {
            iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemeContext(this, actionBarTheme));
        }
        onToolbarSwatchReady(bgColor, iconColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called once the subclass's views exist; -1 means no colour from the theme. */
    protected void onToolbarSwatchReady(int bgColor, int iconColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** Sets the subclass's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public static class NavigationHelper {

        /** True when one of the activity's parent class names is a class other than its own. */
        public boolean isParentReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity))
                return false;
            String[] names = ((AndromoActivity)activity).getParentClassNamesArray();
            if (names == null)
                return false;
            for (String name : names) {
                if (name == null || name.length() == 0 || name.equals(activity.getClass().getName()))
                    continue;
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            return false;
        }
    }
}
