/*
 * Robolectric tests of the compass pipeline: fake accelerometer, gyroscope and magnetometer events
 * drive MainActivity's CompassManager, and the tests read its heading, pitch, roll and field
 * warning, walk the calibration screens from the main menu, and check stored offsets and
 * deviations, also across a relaunch. Two tests call AppUtils.fitSphere and DeviationTable
 * directly.
 */
package com.syvafen.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.syvafen.argpscm3dpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import c2.CalibrationCompletedFragment;
import common.InfoDialogFragment;
import util.AppUtils;
import util.DeviationTable;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private final SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Sensor timestamp in nanoseconds; send adds a second per event, so every event is later than
     * the last.
     */
    private long time;
    private MainActivity activity;

    @Before
    public void launch() {
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        activity = App.launch();
    }

    /** The device at rest: gravity reading g, field m (µT); the screen updates at most every 33 ms. */
    private void hold(float gx, float gy, float gz, float mx, float my, float mz) {
        send(Sensor.TYPE_ACCELEROMETER, gx, gy, gz);
        send(Sensor.TYPE_MAGNETIC_FIELD, mx, my, mz);
        send(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Sent again after a real 40 ms pause, past the 33 ms limit, so the readings above reach
        // the values the test reads.
        send(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
    }

    private void send(int type, float... values) {
        time += 1_000_000_000L;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(time).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void open(int button) {
        activity.findViewById(R.id.button_main_menu).performClick();
        App.idle();
        // Picks position 1 of the main menu's list; the given button is then clicked on the screen
        // that opens.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        App.idle();
        activity.findViewById(button).performClick();
        App.idle();
    }

    @Test
    public void headingPitchRollAndDeclinationFollowTheSensors() {
        CompassManager compass = activity.orientationSensor;
        // Flat, upright, and upright turned 30° about the camera axis, at headings h, field 20 µT
        // north and 40 µT down; the first flat hold at 20° is a fresh attitude, the last is not.
        for (int h : new int[]{20, 0, 90, 180, 270, 20}) {
            // Splits a 20 µT horizontal field by heading: 20 cos h along the device's y axis and
            // -20 sin h along x, so h = 90 gives x = -20, y ≈ 0.
            float n = 20 * (float) Math.cos(Math.toRadians(h)), w = 20 * (float) Math.sin(Math.toRadians(h));
            hold(0, 0, 9.81f, -w, n, -40);
            assertEquals(0, compass.roll, 0.5);
            hold(0, 9.81f, 0, -w, -40, -n);
            assertEquals(0, compass.roll, 0.5);
            // The upright readings turned 30°: 9.81 splits into 4.9 and 8.5, and the field (-w,
            // -40) becomes (-0.866w - 20, 0.5w - 34.64).
            hold(4.9f, 8.5f, 0, -0.866f * w - 20, 0.5f * w - 34.64f, -n);
            assertEquals(-30, compass.roll, 0.5);
            // % 359.5 maps a heading just under 360, such as 359.8, to 0.3, so north passes as 0.
            assertEquals(h, compass.trueHeading % 359.5f, 0.5);
        }
        hold(0, 0, 9.81f, 0, 20, -40);
        assertEquals(0, compass.trueHeading % 359.5f, 0.5);
        assertEquals(-90, compass.pitch, 0.5);
        App.fix(47, 8);
        // Once a fix at 47°N 8°E arrives, the true heading adds that place's declination; a field
        // along -x is magnetic heading 90.
        float declination = new GeomagneticField(47, 8, 0, System.currentTimeMillis()).getDeclination();
        hold(0, 0, 9.81f, -20, 0, -40);
        assertEquals(90 + declination, compass.trueHeading, 0.5);
        hold(0, 9.81f, 0, 0, -40, -20);
        assertEquals(0, compass.pitch, 0.5);
    }

    @Test
    public void aStrangeFieldShowsTheMagnetUntilTheWarningIsOff() {
        App.fix(47, 8);
        View magnet = activity.findViewById(R.id.button_magnet);
        hold(0, 0, 9.81f, 0, 20, -40);
        assertEquals(View.INVISIBLE, magnet.getVisibility());
        // 100 µT north and 100 µT down is about 141 µT against the 45 µT held before, so the
        // warning is raised.
        hold(0, 0, 9.81f, 0, 100, -100);
        assertTrue(activity.orientationSensor.fieldWarning);
        assertEquals(View.VISIBLE, magnet.getVisibility());
        magnet.performClick();
        App.idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof InfoDialogFragment));
        // commit writes synchronously, so the next event already sees the threshold of 0, which
        // turns the warning off.
        prefs.edit().putString("fieldStrengthWarningThreshold", "0").commit();
        hold(0, 0, 9.81f, 0, 100, -100);
        assertFalse(activity.orientationSensor.fieldWarning);
    }

    @Test
    public void levelAndVerticalCalibrationMoveTheOffsetsAndSaveOnLeaving() {
        open(R.id.button_calibrate_accelerometer_xy);
        // Each level reading moves the offset 10% of the way to it, so n readings give r(1 -
        // 0.9ⁿ); ten at 0.5 give 0.326.
        for (int i = 0; i < 10; i++) send(Sensor.TYPE_ACCELEROMETER, 0.5f, -0.3f, 9.8f);
        // The offsets are in preferences once the calibration screen is left with back.
        activity.getOnBackPressedDispatcher().onBackPressed();
        App.idle();
        assertEquals(0.5f * (1 - Math.pow(0.9, 10)), prefs.getFloat("AccOfsX", 0), 1e-4);
        assertEquals(-0.3f * (1 - Math.pow(0.9, 10)), prefs.getFloat("AccOfsY", 0), 1e-4);
        activity.findViewById(R.id.button_calibrate_accelerometer_z).performClick();
        App.idle();
        send(Sensor.TYPE_ACCELEROMETER, 0.2f, 9.8f, 0.4f);
        send(Sensor.TYPE_ACCELEROMETER, 0.2f, 0.1f, 9.8f);
        activity.getOnBackPressedDispatcher().onBackPressed();
        App.idle();
        assertEquals(0.04f, prefs.getFloat("AccOfsZ", 0), 1e-5);
        activity.findViewById(R.id.button_calibrate_accelerometer_xy).performClick();
        App.idle();
        activity.findViewById(R.id.reset).performClick();
        // The default of 1 means a removed key fails; reset must write 0.
        assertEquals(0, prefs.getFloat("AccOfsX", 1), 0);
    }

    @Test
    public void fieldSamplingFitsTheOffsetsWhichOutlastARestart() {
        open(R.id.button_calibrate_compass_min_max);
        activity.findViewById(R.id.start).performClick();
        App.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        // 1801 readings on a sphere of radius 45 around (10, -5, 20); steps of 0.37 and 0.23 rad
        // spread them over it, and the progress bar is past half at reading 1400.
        for (int i = 0; i < 1801; i++) {
            double a = i * 0.37, b = i * 0.23;
            send(Sensor.TYPE_MAGNETIC_FIELD, (float) (10 + 45 * Math.cos(a) * Math.cos(b)),
                    (float) (-5 + 45 * Math.sin(a) * Math.cos(b)), (float) (20 + 45 * Math.sin(b)));
            if (i == 1400) assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress() > 50);
        }
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerMap);
        assertTrue(shown instanceof CalibrationCompletedFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        activity.finish();
        activity = App.launch();
        send(Sensor.TYPE_MAGNETIC_FIELD, 10, -5, 20);
        // After a relaunch, a reading at the fitted centre is about zero, so the offsets were
        // stored and read back.
        assertEquals(0, activity.orientationSensor.magSample.length(), 0.1);
        open(R.id.button_calibrate_compass_min_max);
        activity.findViewById(R.id.reset).performClick();
        assertEquals(0, prefs.getFloat("MagOfsX", 1), 0);
    }

    @Test
    public void aRecordedDeviationTurnsNorthToZeroAndOutlastsARestart() {
        open(R.id.button_calibrate_compass_deviation);
        // The horizontal field (10, 17.3) is heading 330: sin h = -0.5, cos h = 0.866.
        hold(0, 0, 9.81f, 10, 17.3f, -40);
        assertEquals(330, activity.orientationSensor.trueHeading, 0.5);
        // Start records the held attitude as pointing north, so the same hold then reads 0.
        activity.findViewById(R.id.start).performClick();
        hold(0, 0, 9.81f, 10, 17.3f, -40);
        assertEquals(0, activity.orientationSensor.trueHeading % 359.5f, 0.5);
        activity.finish();
        activity = App.launch();
        hold(0, 0, 9.81f, 10, 17.3f, -40);
        assertEquals(0, activity.orientationSensor.trueHeading % 359.5f, 0.5);
        open(R.id.button_calibrate_compass_deviation);
        activity.findViewById(R.id.reset).performClick();
        hold(0, 0, 9.81f, 10, 17.3f, -40);
        assertEquals(330, activity.orientationSensor.trueHeading, 0.5);
    }

    @Test
    public void theFitFindsAKnownCentreAndAFailedFitKeepsTheOffsets() {
        // 200 points on an ellipsoid with radii 40, 50 and 30 around (3, -7, 12).
        float[][] samples = new float[200][];
        for (int i = 0; i < samples.length; i++) {
            double a = i * 0.5, b = i * 0.3;
            samples[i] = new float[]{(float) (3 + 40 * Math.cos(a) * Math.cos(b)), (float) (-7 + 50 * Math.sin(a) * Math.cos(b)),
                    (float) (12 + 30 * Math.sin(b))};
        }
        float[] radius = new float[3], center = new float[3];
        assertTrue(AppUtils.fitSphere(samples, radius, center));
        assertEquals(3, center[0], 0.01);
        assertEquals(-7, center[1], 0.01);
        assertEquals(12, center[2], 0.01);
        assertEquals(50, radius[1], 0.01);
        CompassManager compass = activity.orientationSensor;
        compass.startFieldSampling();
        // Identical readings make the normal equations singular, so the fit fails; x then still
        // reads 30, so no offset was subtracted.
        for (int i = 0; i < 1801; i++) send(Sensor.TYPE_MAGNETIC_FIELD, 30, 0, 0);
        send(Sensor.TYPE_MAGNETIC_FIELD, 30, 0, 0);
        assertEquals(30, compass.magSample.x, 0);
    }

    @Test
    public void deviationIsLookedUpAmongEntriesOfTheSameScreenRotation() throws Exception {
        DeviationTable table = new DeviationTable();
        assertEquals(0, table.getDeviation(-90, 0, 10, 0), 0);
        table.addEntry(-90, 0, 350, 0);
        table.addEntry(-90, 0, 20, 1);
        table.addEntry(0, 0, 100, 0);
        // Among rotation 0 entries, (-90, 0, 350) is at 5² + 10² = 125 and (0, 0, 100) at 85² +
        // 120² = 21625, so its +10 wins.
        assertEquals(10, table.getDeviation(-85, 0, 340, 0), 1e-4);
        // Rotation 1 has only the entry at heading 20, so its -20 applies however far it is.
        assertEquals(-20, table.getDeviation(-85, 0, 340, 1), 1e-4);
        // Here (0, 0, 100) is at 10² + 5² + 10² = 225, nearer than (-90, 0, 350) at 80² + 5² +
        // 100² = 16425, where -260 wraps to 100.
        assertEquals(-100, table.getDeviation(-10, 5, 90, 0), 1e-4);
        assertEquals(0, table.getDeviation(-90, 0, 350, 2), 0);
        DeviationTable copy = new DeviationTable();
        copy.fromJson(table.toJson());
        assertEquals(-20, copy.getDeviation(-85, 0, 340, 1), 1e-4);
    }
}
