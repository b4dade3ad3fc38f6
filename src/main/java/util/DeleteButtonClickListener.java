/*
 * Adapts a view click to CompassFragment's static callOnDeleteClicked, passing the fragment held
 * since construction together with the clicked view.
 */
package util;

import android.view.View;

import com.syvafen.compass.CompassFragment;

/**
 * Forwards a click to CompassFragment.callOnDeleteClicked. Each CompassFragment creates its own instance.
 */
public final class DeleteButtonClickListener implements View.OnClickListener {
    public final CompassFragment fragment;

    public DeleteButtonClickListener(CompassFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        CompassFragment.callOnDeleteClicked(this.fragment, view);
    }
}
