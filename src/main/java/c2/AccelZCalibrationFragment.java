/*
 * A calibration step with no action button. Showing the screen starts vertical calibration on the
 * activity's CompassManager, hiding it stops calibration, and reset clears the Z accelerometer
 * offset.
 */
package c2;

import com.syvafen.argpscm3dpro.R;

/**
 * Vertical calibration of the accelerometer, with the device on an edge; leaving the screen saves it.
 */
public class AccelZCalibrationFragment extends CalibrationStepFragment {
    public AccelZCalibrationFragment() {
        super(R.string.calibrate_accelerometer_z, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        compass().beginVerticalCalibration();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This is paired with beginVerticalCalibration in onResume, so calibration runs only while
        // the screen is visible.
        compass().stopCalibration();
    }

    @Override
    protected void onReset() {
        compass().resetAccelZOffset();
    }
}
