/*
 * Click listener set on each landmark row's view; it forwards the click to that holder's private
 * onItemClick through the static callOnItemClick bridge, which toggles the row's selection.
 */
package com.syvafen.compass;

import android.view.View;

public final class HolderClickListener implements View.OnClickListener {
    public final CompassFragment.LandmarkAdapter.LandmarkViewHolder holder;

    public HolderClickListener(CompassFragment.LandmarkAdapter.LandmarkViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        CompassFragment.LandmarkAdapter.LandmarkViewHolder.callOnItemClick(this.holder, view);
    }
}
