/*
 * Adapts a menu item's click to CompassFragment's static callShowHelp for the fragment it was
 * built with; the item is not passed on.
 */
package util;

import android.view.MenuItem;

import com.syvafen.compass.CompassFragment;

/**
 * Forwards a more-menu choice to CompassFragment.callShowHelp.
 */
public final class HelpMenuListener implements MenuItem.OnMenuItemClickListener {
    public final CompassFragment fragment;

    public HelpMenuListener(CompassFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        CompassFragment.callShowHelp(this.fragment);
        // Returning true marks the click as handled.
        return true;
    }
}
