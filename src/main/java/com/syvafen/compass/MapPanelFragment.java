/*
 * Shows the calibration menu and opens one of four calibration screens. onCreateView inflates the
 * layout and gives each button a listener object that holds this fragment; the static on...Clicked
 * methods forward to private helpers that replace the contents of the map fragment container with
 * a new calibration fragment. On resume the activity is told to turn its drawer panel layout off.
 */
package com.syvafen.compass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import c2.AccelXyCalibrationFragment;
import c2.AccelXyClickListener;
import c2.AccelZCalibrationFragment;
import c2.AccelZClickListener;
import util.AppUtils;
import c2.DeviationCalibrationFragment;
import c2.DeviationClickListener;
import c2.MinMaxCalibrationFragment;
import c2.MinMaxClickListener;

import com.syvafen.argpscm3dpro.R;

public class MapPanelFragment extends Fragment {
    /**
     * Static so that code holding only a fragment reference can reach the private show methods;
     * the View argument is passed through.
     */
    public static void onMinMaxClicked(MapPanelFragment fragment, View view) {
        fragment.showMinMaxCalibration(view);
    }

    public static void onAccelXyClicked(MapPanelFragment fragment, View view) {
        fragment.showAccelXyCalibration(view);
    }

    public static void onDeviationClicked(MapPanelFragment fragment, View view) {
        fragment.showDeviationCalibration(view);
    }

    public static void onAccelZClicked(MapPanelFragment fragment, View view) {
        fragment.showAccelZCalibration(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) requireActivity()).setDrawerPanelLayout(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calibrate, container, false);
        // Each listener is built with this fragment, so a click acts on this instance.
        view.findViewById(R.id.button_calibrate_accelerometer_xy).setOnClickListener(new AccelXyClickListener(this));
        view.findViewById(R.id.button_calibrate_accelerometer_z).setOnClickListener(
                new AccelZClickListener(this));
        view.findViewById(R.id.button_calibrate_compass_min_max).setOnClickListener(
                new MinMaxClickListener(this));
        view.findViewById(R.id.button_calibrate_compass_deviation).setOnClickListener(
                new DeviationClickListener(
                        this));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A fresh fragment is created on every click, so no calibration screen state carries over from
     * an earlier visit.
     */
    private void showAccelXyCalibration(View v) {
        AppUtils.replaceFragment(R.id.fragmentContainerMap, getParentFragmentManager(), new AccelXyCalibrationFragment(),
                true);
    }

    private void showMinMaxCalibration(View v) {
        AppUtils.replaceFragment(R.id.fragmentContainerMap, getParentFragmentManager(), new MinMaxCalibrationFragment(),
                true);
    }

    private void showDeviationCalibration(View v) {
        AppUtils.replaceFragment(R.id.fragmentContainerMap, getParentFragmentManager(), new DeviationCalibrationFragment(),
                true);
    }

    private void showAccelZCalibration(View v) {
        AppUtils.replaceFragment(R.id.fragmentContainerMap, getParentFragmentManager(), new AccelZCalibrationFragment(),
                true);
    }
}
