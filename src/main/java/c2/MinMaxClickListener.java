/*
 * A click listener that keeps its MapPanelFragment, so that the static handler receives both that
 * fragment and the clicked view on every click.
 */
package c2;

import android.view.View;

import com.syvafen.compass.MapPanelFragment;

/**
 * Forwards a click to MapPanelFragment.onMinMaxClicked. Each MapPanelFragment creates its own instance.
 */
public final class MinMaxClickListener implements View.OnClickListener {
    public final MapPanelFragment fragment;

    public MinMaxClickListener(MapPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        MapPanelFragment.onMinMaxClicked(this.fragment, view);
    }
}
