/*
 * A calibration step whose start button moves the map container on to CalibrationRunningFragment
 * and whose reset clears the magnetometer offset.
 */
package c2;

import com.syvafen.argpscm3dpro.R;
import com.syvafen.compass.CalibrationRunningFragment;

import util.AppUtils;

/**
 * Magnetometer calibration: start samples the field while the device is turned every way.
 */
public class MinMaxCalibrationFragment extends CalibrationStepFragment {
    public MinMaxCalibrationFragment() {
        super(R.string.calibrate_compass_min_max, R.string.start);
    }

    @Override
    protected void onAction() {
        // The parent manager is the one that holds this step, so the running screen takes this
        // step's place in fragmentContainerMap.
        AppUtils.replaceFragment(R.id.fragmentContainerMap, getParentFragmentManager(), new CalibrationRunningFragment(), true);
    }

    @Override
    protected void onReset() {
        compass().resetMagOffset();
    }
}
