/*
 * Shows the license-failure message with an error code. OK finishes the host activity, and retry
 * dismisses the dialog. Every dismissal reaches onDismiss, which asks MainActivity to check the
 * license again unless the activity is finishing, so OK ends without a retry. showLicenseFailed
 * skips creating a dialog while one with its class-name tag already exists.
 */
package com.syvafen.compass;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import util.OkClickListener;
import util.RetryClickListener;

import com.syvafen.argpscm3dpro.R;

public class LicenseCheckFailedDialog extends AppCompatDialogFragment {
    public LicenseCheckFailedDialog() {
        // The default onCreateView inflates this layout, so onViewCreated can look up its views.
        super(R.layout.activity_license_check_failed);
    }

    public static void callOnOkClicked(LicenseCheckFailedDialog dialog, View v) {
        dialog.onOkClicked(v);
    }

    public static void callOnRetryClicked(LicenseCheckFailedDialog dialog, View v) {
        dialog.onRetryClicked(v);
    }

    private void onOkClicked(View v) {
        this.getActivity().finish();
    }

    private void onRetryClicked(View v) {
        this.dismiss();
    }

    @Override
    public void onViewCreated(View v, Bundle bundle) {
        super.onViewCreated(v, bundle);

        // Expects the "code" argument set by showLicenseFailed.
        String code = this.getArguments().getString("code");

        // set error message
        ((TextView) v.findViewById(R.id.license_check_failed)).setText(getString(R.string.license_fail, code));

        v.findViewById(R.id.ok).setOnClickListener(new OkClickListener(this));
        v.findViewById(R.id.retry).setOnClickListener(new RetryClickListener(this));
    }

    public static void showLicenseFailed(FragmentManager fm, int errorCode) {
        // The tag lookup stops a repeated failure from stacking a second dialog over the one
        // already shown.
        if (fm.findFragmentByTag(LicenseCheckFailedDialog.class.getName()) != null) {
            // already showing, do nothing, currently.
            return;
        }

        LicenseCheckFailedDialog d = new LicenseCheckFailedDialog();
        d.setArguments(new Bundle());
        // Prefixed with "NA", so errorCode 3 is shown as "NA3" in the license_fail message.
        d.getArguments().putString("code", "NA" + errorCode);
        d.show(fm, LicenseCheckFailedDialog.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppThemeDialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity fa = this.getActivity();

        if (fa.isFinishing()) {
            // the activity is going to be destroyed anyways.
            return;
        }

        ((MainActivity)requireActivity()).retryLicenseCheck();
    }
}
