/*
 * A Runnable that captures the CalibrationRunningFragment at construction, so that running it
 * later calls the static showNextStep with that fragment.
 */
package c2;

import com.syvafen.compass.CalibrationRunningFragment;

/**
 * Posted to the UI thread when the field sampling is done: shows the next step.
 */
public final class FinishedTask implements Runnable {
    public final CalibrationRunningFragment fragment;

    public FinishedTask(CalibrationRunningFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        CalibrationRunningFragment.showNextStep(this.fragment);
    }
}
