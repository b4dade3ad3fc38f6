/*
 * A Runnable that fixes the fragment and the progress value at construction, so running it later
 * passes exactly that value to the static setProgressStatic.
 */
package c2;

import com.syvafen.compass.CalibrationRunningFragment;

/**
 * Posted to the UI thread with the sampling progress, in percent.
 */
public final class ProgressTask implements Runnable {
    public final CalibrationRunningFragment fragment;
    public final int progress;

    public ProgressTask(CalibrationRunningFragment fragment, int progress) {
        this.fragment = fragment;
        this.progress = progress;
    }

    @Override
    public final void run() {
        CalibrationRunningFragment.setProgressStatic(this.fragment, this.progress);
    }
}
