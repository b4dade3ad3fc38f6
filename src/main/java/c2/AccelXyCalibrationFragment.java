/*
 * A calibration step with no action button. Showing the screen starts level calibration on the
 * activity's CompassManager, hiding it stops calibration, and reset clears the X/Y accelerometer
 * offset.
 */
package c2;

import com.syvafen.argpscm3dpro.R;

/**
 * Level calibration of the accelerometer, with the device lying flat; leaving the screen saves it.
 */
public class AccelXyCalibrationFragment extends CalibrationStepFragment {
    public AccelXyCalibrationFragment() {
        super(R.string.calibrate_accelerometer_xy, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        compass().beginLevelCalibration();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This is paired with beginLevelCalibration in onResume, so calibration runs only while
        // the screen is visible.
        compass().stopCalibration();
    }

    @Override
    protected void onReset() {
        compass().resetAccelXYOffset();
    }
}
