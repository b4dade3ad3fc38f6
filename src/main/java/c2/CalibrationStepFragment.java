/*
 * The shared base of the calibration steps. Each subclass passes its instruction text and optional
 * button label to the constructor and reaches the activity's CompassManager through compass().
 * onViewCreated fills the shared layout and routes the action button to onAction and the reset
 * button to onReset, which subclasses override.
 */
package c2;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvafen.argpscm3dpro.R;
import com.syvafen.compass.CompassManager;
import com.syvafen.compass.MainActivity;

/**
 * A calibration screen of the map container: instructions, an optional action and a reset.
 */
public abstract class CalibrationStepFragment extends Fragment {
    /**
     * These are string resource ids fixed at construction, and onViewCreated reads them.
     */
    private final int instructions, action;

    /** action is the action button's text, or 0 for none. */
    protected CalibrationStepFragment(int instructions, int action) {
        super(R.layout.fragment_calibrate_step);
        this.instructions = instructions;
        this.action = action;
    }

    protected CompassManager compass() {
        // The fragment must be attached to a MainActivity: requireActivity throws when it is
        // detached, and the cast fails under any other activity.
        return ((MainActivity) requireActivity()).orientationSensor;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.instructions)).setText(instructions);
        Button start = view.findViewById(R.id.start);
        // Android resource ids are never 0, so 0 marks a step without an action, and its button is
        // removed from the layout.
        if (action == 0) {
            start.setVisibility(View.GONE);
        } else {
            start.setText(action);
            start.setOnClickListener(v -> onAction());
        }
        view.findViewById(R.id.reset).setOnClickListener(v -> onReset());
    }

    /**
     * The button is wired to this only when action is nonzero, so steps without a button never
     * reach it.
     */
    protected void onAction() {
    }

    protected abstract void onReset();
}
