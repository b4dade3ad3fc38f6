/*
 * Builds an OK/Cancel alert as a dialog fragment whose title, message, icon and request key travel
 * in its arguments Bundle, so they survive the fragment being recreated. OK posts a Bundle with
 * "ok" true under the request key to the parent fragment manager; Cancel posts nothing, so a
 * listener there hears only confirmations.
 */
package util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

/**
 * Confirm dialogs whose OK sets the fragment result of their request key with boolean "ok".
 */
public class ConfirmDialogFactory {
    public static DialogFragment newInstance(String title, String message, int icon, String requestKey) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("icon", icon);
        args.putString("requestKey", requestKey);
        dialog.setArguments(args);
        return dialog;
    }

    public static class ConfirmDialog extends AppCompatDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Throws IllegalStateException when the dialog was made without newInstance and so has
            // no arguments.
            Bundle args = requireArguments();
            return new AlertDialog.Builder(requireContext())
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setIcon(args.getInt("icon"))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        Bundle result = new Bundle();
                        result.putBoolean("ok", true);
                        // A listener must be registered with this same FragmentManager under the
                        // key to receive the result.
                        getParentFragmentManager().setFragmentResult(args.getString("requestKey"), result);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
