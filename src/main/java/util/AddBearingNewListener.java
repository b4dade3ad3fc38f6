/*
 * Adapts a menu item's click to CompassFragment's static callAddBearingNew for the fragment it was
 * built with; the item itself is not passed on.
 */
package util;

import android.view.MenuItem;

import com.syvafen.compass.CompassFragment;

/**
 * Forwards a more-menu choice to CompassFragment.callAddBearingNew.
 */
public final class AddBearingNewListener implements MenuItem.OnMenuItemClickListener {
    public final CompassFragment fragment;

    public AddBearingNewListener(CompassFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        CompassFragment.callAddBearingNew(this.fragment);
        // Returning true marks the click as handled.
        return true;
    }
}
