/*
 * A calibration step whose record button commits the current deviation through CompassManager and
 * whose reset clears the deviation table; it starts no sensor calibration on resume.
 */
package c2;

import com.syvafen.argpscm3dpro.R;

/**
 * Deviation calibration: record with the device pointed at magnetic north.
 */
public class DeviationCalibrationFragment extends CalibrationStepFragment {
    public DeviationCalibrationFragment() {
        super(R.string.calibrate_compass_deviation, R.string.record);
    }

    @Override
    protected void onAction() {
        compass().commitDeviation();
    }

    @Override
    protected void onReset() {
        compass().resetDeviationTable();
    }
}
