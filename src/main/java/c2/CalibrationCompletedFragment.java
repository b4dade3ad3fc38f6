/*
 * The last screen of the magnetometer flow, inflated from its fixed layout. Creating it persists
 * the CompassManager's settings through saveSettings, and it does so again each time the fragment
 * is recreated.
 */
package c2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.syvafen.argpscm3dpro.R;
import com.syvafen.compass.MainActivity;

/**
 * Says that the field sampling is done and saves the fitted magnetic offsets.
 */
public class CalibrationCompletedFragment extends Fragment {
    public CalibrationCompletedFragment() {
        super(R.layout.fragment_calibrate_completed);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) requireActivity()).orientationSensor.saveSettings();
    }
}
