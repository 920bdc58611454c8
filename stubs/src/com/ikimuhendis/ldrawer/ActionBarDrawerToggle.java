// Stand-in for ldrawer's ActionBarDrawerToggle: the drawer's listener, which shows the arrow drawable
// as the action bar's home indicator. Only the members the app calls.
package com.ikimuhendis.ldrawer;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final DrawerArrowDrawable arrow;
    private final int openRes;
    private final int closeRes;
    private boolean indicatorEnabled = true;
    private boolean animateEnabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, DrawerArrowDrawable arrow,
                                 int openRes, int closeRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.arrow = arrow;
        this.openRes = openRes;
        this.closeRes = closeRes;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (animateEnabled) arrow.setProgress(1f);
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (animateEnabled) arrow.setProgress(0f);
        syncState();
    }

    /** Lets the arrow follow the drawer. */
    public void setAnimateEnabled(boolean enabled) {
        animateEnabled = enabled;
    }

    /** Syncs the home indicator with the drawer's state. */
    public void syncState() {
        if (indicatorEnabled) {
            boolean open = drawerLayout.isDrawerOpen(drawerLayout.getChildAt(drawerLayout.getChildCount() - 1));
            arrow.setProgress(open ? 1f : 0f);
        }
        if (activity.getActionBar() != null) {
            activity.getActionBar().setHomeAsUpIndicator(arrow);
            activity.getActionBar().setHomeActionContentDescription(arrow.getProgress() > 0.5f ? closeRes : openRes);
        }
    }

    /** Whether the home button opens the drawer. */
    public boolean isDrawerIndicatorEnabled() {
        return indicatorEnabled;
    }

    /** Makes the home button open the drawer (true) or act as up (false). */
    public void setDrawerIndicatorEnabled(boolean enabled) {
        indicatorEnabled = enabled;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }
}
