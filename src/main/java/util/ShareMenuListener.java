/*
 * Adapts a menu item's click to CompassFragment's static callOnShareClicked for the fragment it
 * was built with; the item is not passed on.
 */
package util;

import android.view.MenuItem;

import com.syvafen.compass.CompassFragment;

/**
 * Forwards a more-menu choice to CompassFragment.callOnShareClicked.
 */
public final class ShareMenuListener implements MenuItem.OnMenuItemClickListener {
    public final CompassFragment fragment;

    public ShareMenuListener(CompassFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        CompassFragment.callOnShareClicked(this.fragment);
        // Returning true marks the click as handled.
        return true;
    }
}
