/*
 * Adapts a view click to LicenseCheckFailedDialog's static callOnOkClicked, passing the dialog
 * held since construction together with the clicked view.
 */
package util;

import android.view.View;

import com.syvafen.compass.LicenseCheckFailedDialog;

/**
 * Forwards a click to LicenseCheckFailedDialog.callOnOkClicked. Each LicenseCheckFailedDialog creates its own instance.
 */
public final class OkClickListener implements View.OnClickListener {
    public final LicenseCheckFailedDialog dialog;

    public OkClickListener(LicenseCheckFailedDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        LicenseCheckFailedDialog.callOnOkClicked(this.dialog, view);
    }
}
