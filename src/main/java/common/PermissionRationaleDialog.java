/*
 * Shows the rationale text and, on OK, sets an empty result under the request key on the parent
 * fragment manager, where a listener for that key receives it. Dismissing without OK sets no
 * result.
 */
package common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.syvafen.argpscm3dpro.R;

/**
 * Says why the camera and the location are asked for; OK sets the fragment result
 * "request_permissions_now".
 */
public class PermissionRationaleDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.permission_rationale)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        getParentFragmentManager().setFragmentResult("request_permissions_now", new Bundle()))
                .create();
    }
}
