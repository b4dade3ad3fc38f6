/*
 * Adapts a view click to LicenseCheckFailedDialog's static callOnRetryClicked, passing the dialog
 * held since construction together with the clicked view.
 */
package util;

import android.view.View;

import com.syvafen.compass.LicenseCheckFailedDialog;

/**
 * Forwards a click to LicenseCheckFailedDialog.callOnRetryClicked. Each LicenseCheckFailedDialog creates its own instance.
 */
public final class RetryClickListener implements View.OnClickListener {
    public final LicenseCheckFailedDialog dialog;

    public RetryClickListener(LicenseCheckFailedDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        LicenseCheckFailedDialog.callOnRetryClicked(this.dialog, view);
    }
}
