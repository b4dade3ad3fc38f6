/*
 * Adapts a view click to CompassFragment's static callShowMoreMenu, passing the fragment held
 * since construction together with the clicked view.
 */
package util;

import android.view.View;

import com.syvafen.compass.CompassFragment;

/**
 * Forwards a click to CompassFragment.callShowMoreMenu. Each CompassFragment creates its own instance.
 */
public final class MoreButtonClickListener implements View.OnClickListener {
    public final CompassFragment fragment;

    public MoreButtonClickListener(CompassFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        CompassFragment.callShowMoreMenu(this.fragment, view);
    }
}
