/*
 * Adapts a fragment-result callback to CompassFragment's static callOnDeleteConfirmed, handing
 * over the held fragment with the request key and result Bundle unchanged.
 */
package util;

import android.os.Bundle;

import androidx.fragment.app.FragmentResultListener;

import com.syvafen.compass.CompassFragment;

/**
 * Forwards the delete confirmation's result to CompassFragment.callOnDeleteConfirmed.
 */
public final class DeleteConfirmResultListener implements FragmentResultListener {
    public final CompassFragment fragment;

    public DeleteConfirmResultListener(CompassFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFragmentResult(String requestKey, Bundle result) {
        CompassFragment.callOnDeleteConfirmed(this.fragment, requestKey, result);
    }
}
