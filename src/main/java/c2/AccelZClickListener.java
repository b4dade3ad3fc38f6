/*
 * A click listener that keeps its MapPanelFragment, so that the static handler receives both that
 * fragment and the clicked view on every click.
 */
package c2;

import android.view.View;

import com.syvafen.compass.MapPanelFragment;

/**
 * Forwards a click to MapPanelFragment.onAccelZClicked. Each MapPanelFragment creates its own instance.
 */
public final class AccelZClickListener implements View.OnClickListener {
    public final MapPanelFragment fragment;

    public AccelZClickListener(MapPanelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        MapPanelFragment.onAccelZClicked(this.fragment, view);
    }
}
