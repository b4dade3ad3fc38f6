/*
 * Adapts a view click to CompassFragment's static callGoBack, passing the fragment held since
 * construction together with the clicked view.
 */
package util;

import android.view.View;

import com.syvafen.compass.CompassFragment;

/**
 * Forwards a click to CompassFragment.callGoBack. Each CompassFragment creates its own instance.
 */
public final class BackClickListener implements View.OnClickListener {
    public final CompassFragment fragment;

    public BackClickListener(CompassFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        CompassFragment.callGoBack(this.fragment, view);
    }
}
