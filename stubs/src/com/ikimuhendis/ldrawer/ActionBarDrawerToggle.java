// Stand-in for ldrawer's ActionBarDrawerToggle: the drawer's listener, which shows the arrow drawable
// as the action bar's home indicator. Only the members the app calls (under their short names).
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

    /** Called when the drawer has opened. */
    public void c(View drawerView) {
        if (animateEnabled) arrow.d(1f);
        k();
    }

    /** Called when the drawer has closed. */
    public void d(View drawerView) {
        if (animateEnabled) arrow.d(0f);
        k();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        c(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        d(drawerView);
    }

    /** Lets the arrow follow the drawer. */
    public void j(boolean enabled) {
        animateEnabled = enabled;
    }

    /** Syncs the home indicator with the drawer's state. */
    public void k() {
        if (indicatorEnabled) {
            boolean open = drawerLayout.B(drawerLayout.getChildAt(drawerLayout.getChildCount() - 1));
            arrow.d(open ? 1f : 0f);
        }
        if (activity.getActionBar() != null) {
            activity.getActionBar().setHomeAsUpIndicator(arrow);
            activity.getActionBar().setHomeActionContentDescription(arrow.getProgress() > 0.5f ? closeRes : openRes);
        }
    }

    /** Whether the home button opens the drawer. */
    public boolean l() {
        return indicatorEnabled;
    }

    /** Makes the home button open the drawer (true) or act as up (false). */
    public void o(boolean enabled) {
        indicatorEnabled = enabled;
    }

    /** Follows a configuration change. */
    public void g(Configuration newConfig) {
        k();
    }
}
