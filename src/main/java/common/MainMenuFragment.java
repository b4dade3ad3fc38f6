/*
 * Builds an AlertDialog list from the main_menu string array and maps the tapped position to an
 * action of the hosting MainActivity. The activity is looked up when an item is tapped, not when
 * the dialog is built.
 */
package common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.syvafen.argpscm3dpro.R;
import com.syvafen.compass.ActivityPreferences;
import com.syvafen.compass.MainActivity;

/**
 * The main menu: landmarks, calibration and settings.
 */
public class MainMenuFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setItems(R.array.main_menu, (dialog, which) -> {
                    MainActivity activity = (MainActivity) requireActivity();
                    // Positions 0 and 1 go to the activity, and every other position opens the
                    // settings, so the order of the array must match these cases.
                    switch (which) {
                        case 0 -> activity.showLandmarkList();
                        case 1 -> activity.showMapFragment();
                        default -> startActivity(new Intent(activity, ActivityPreferences.class));
                    }
                })
                .create();
    }
}
