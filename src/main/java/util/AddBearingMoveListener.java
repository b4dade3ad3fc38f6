/*
 * Adapts a menu item's click to CompassFragment's static callAddBearingMove for the fragment it
 * was built with; the item itself is not passed on.
 */
package util;

import android.view.MenuItem;

import com.syvafen.compass.CompassFragment;

/**
 * Forwards a more-menu choice to CompassFragment.callAddBearingMove.
 */
public final class AddBearingMoveListener implements MenuItem.OnMenuItemClickListener {
    public final CompassFragment fragment;

    public AddBearingMoveListener(CompassFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        CompassFragment.callAddBearingMove(this.fragment);
        // Returning true marks the click as handled.
        return true;
    }
}
