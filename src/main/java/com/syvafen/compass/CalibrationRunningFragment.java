/*
 * Shows a progress bar while the activity's orientation sensor runs field sampling, then moves on
 * to the completed screen. On resume it enters sampling mode, registers itself as a listener and
 * starts sampling; on pause it undoes those steps. Sensor callbacks are wrapped in task objects
 * and run on the UI thread, and the static methods give code outside the class a way into the
 * private view helpers.
 */
package com.syvafen.compass;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import util.AppUtils;
import c2.CalibrationCompletedFragment;
import c2.FinishedTask;
import c2.ProgressTask;

import com.syvafen.argpscm3dpro.R;

public class CalibrationRunningFragment extends Fragment
        implements CompassManager.CompassListener {

    /**
     * Assigned in onViewCreated, which runs before onResume starts sampling, so progress updates
     * find it set.
     */
    ProgressBar progressBar;

    public CalibrationRunningFragment() {
        super(R.layout.fragment_calibrate_ellipsoid_running);
    }


    private void showCompletedFragment() {
        AppUtils.replaceFragment(R.id.fragmentContainerMap, getParentFragmentManager(),
                new CalibrationCompletedFragment(),
                true);
    }


    private void setProgressBar(int progress) {
        progressBar.setProgress(progress);
    }


    public static void showNextStep(CalibrationRunningFragment calibrationRunningFragment) {
        calibrationRunningFragment.showCompletedFragment();
    }

    public static void setProgressStatic(CalibrationRunningFragment calibrationRunningFragment, int progress) {
        calibrationRunningFragment.setProgressBar(progress);
    }


    @Override
    public void onOrientationUpdated(CompassManager compassManager) {

    }

    @Override
    public void onPause() {
        super.onPause();

        AppUtils.exitSamplingMode(requireActivity());
        ((MainActivity) requireActivity()).orientationSensor.stopCollecting();
        ((MainActivity) requireActivity()).orientationSensor.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is added before sampling starts so that callbacks from the first samples
        // reach this fragment.
        AppUtils.enterSamplingMode(requireActivity());

        ((MainActivity) requireActivity()).orientationSensor.addListener(this);
        ((MainActivity) requireActivity()).orientationSensor.startFieldSampling();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progressBar1);

    }

    @Override
    public void onFieldSamplingDone() {
        // runOnUiThread runs the task at once on the UI thread and otherwise queues it there,
        // since views may only be changed on that thread.
        requireActivity().runOnUiThread(new FinishedTask(this));
    }

    @Override
    public void onFieldSamplingProgress(int progress) {
        requireActivity().runOnUiThread(
                new ProgressTask(
                        this,
                        progress
                ));
    }

}
