/*
 * A DialogFragment that builds a one-button AlertDialog. The OK button has no listener, so it only
 * dismisses the dialog, and the fragment manager recreates the dialog after a configuration
 * change.
 */
package common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.syvafen.argpscm3dpro.R;

/**
 * Explains the magnetic-field warning that the magnet button shows.
 */
public class InfoDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.magnetic_field_warning)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
