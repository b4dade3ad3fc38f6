/*
 * Adapts a view click to CompassFragment's static callOnEditClicked, passing the fragment held
 * since construction together with the clicked view.
 */
package util;

import android.view.View;

import com.syvafen.compass.CompassFragment;

/**
 * Forwards a click to CompassFragment.callOnEditClicked. Each CompassFragment creates its own instance.
 */
public final class EditButtonClickListener implements View.OnClickListener {
    public final CompassFragment fragment;

    public EditButtonClickListener(CompassFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        CompassFragment.callOnEditClicked(this.fragment, view);
    }
}
