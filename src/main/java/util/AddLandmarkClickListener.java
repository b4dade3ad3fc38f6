/*
 * Adapts a view click to CompassFragment's static callAddLandmarkHere, passing the fragment held
 * since construction together with the clicked view.
 */
package util;

import android.view.View;

import com.syvafen.compass.CompassFragment;

/**
 * Forwards a click to CompassFragment.callAddLandmarkHere. Each CompassFragment creates its own instance.
 */
public final class AddLandmarkClickListener implements View.OnClickListener {
    public final CompassFragment fragment;

    public AddLandmarkClickListener(CompassFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        CompassFragment.callAddLandmarkHere(this.fragment, view);
    }
}
