/*
 * Robolectric tests of location handling in MainActivity: the GPS request lifecycle, how a fix and
 * a GNSS status reach the satellite count, the distance text, the map overlays and the route, the
 * averaging button, and the prompt shown when GPS is off. Fixes are fed through the shadow
 * LocationManager (or App.fix), and the main looper is advanced by hand to reach timed effects.
 */
package com.syvafen.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvafen.argpscm3dpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final LocationManager gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

    /**
     * True while any request is registered for the GPS provider on the shadow manager.
     */
    private boolean listening() {
        return !shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    @Test
    public void updatesRunWhileResumedOnceLocationIsGranted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        App.idle();
        assertFalse(listening());
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Three grants of 0, which is PERMISSION_GRANTED. Updates must start only after the grant,
        // stop on pause and start again on resume.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        assertTrue(listening());
        controller.pause();
        assertFalse(listening());
        controller.resume();
        assertTrue(listening());
    }

    @Test
    public void aFixUpdatesSatellitesMarkersDistanceAndRoute() {
        Landmark landmark = App.store("T", 1, 0);
        MainActivity activity = App.launch();
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        // Seven GPS satellites, each flagged as used in the fix, so the count text shows "7".
        for (int i = 1; i <= 7; i++) satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
        shadowOf(gps).simulateGnssStatus(satellites.build());
        Location fix = App.fix(0, 0);
        TextView distance = activity.findViewById(R.id.text_distance);
        assertEquals("7", ((TextView) activity.findViewById(R.id.text_satellites)).getText().toString());
        ImageView icon = activity.findViewById(R.id.ic_satellites);
        assertEquals(R.drawable.ic_satellites_flash, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The flash icon appears on a status update and returns to the normal icon after 500 ms of
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(R.drawable.ic_satellites, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The landmark exists but nothing is selected yet, so the distance shows "---".
        assertEquals("---", distance.getText().toString());
        z0.h_2 position = activity.map.markers.get(0);
        z0.e_2 circle = activity.map.circles.get(0);
        assertEquals(0, position.position.d, 0);
        assertEquals(20, circle.radius, 0);
        assertEquals(1f, position.alpha, 0);
        LandmarkRepository.selection().setSelectedId(landmark.id);
        activity.highlightLandmark(landmark.id);
        // Setting distanceUnit to "1" turns the distance text into miles, seen after the next fix.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("distanceUnit", "1").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location stale = new Location(fix);
        // A fix timestamped 11 s in the past but with a current elapsed-realtime value. It still
        // updates the distance, and it changes the alpha of the first marker to 0.5f and the
        // circle's fill colour.
        stale.setTime(System.currentTimeMillis() - 11000);
        stale.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(stale);
        App.idle();
        // From (0,0) to (1,0) on the ellipsoid is about 110574 m, which is 68.71 mi.
        assertEquals("68.71 mi", distance.getText().toString());
        assertEquals(0.5f, position.alpha, 0);
        assertEquals(0x208080ff, circle.fillColor);
        assertEquals(1, activity.map.polylines.size());
        // The route's second point is the selected landmark at latitude 1.
        assertEquals(1, activity.map.polylines.get(0).points.get(1).d, 1e-9);
    }

    @Test
    public void theAverageButtonAveragesTheFixesSinceItWasTurnedOn() {
        MainActivity activity = App.launch();
        // The fix at 10 only seeds the location. Once the button is on, only later fixes are
        // averaged: (20 + 40) / 2 = 30.
        App.fix(10, 10);
        activity.findViewById(R.id.button_average).performClick();
        assertTrue(activity.findViewById(R.id.button_average).isSelected());
        assertEquals(10, activity.sensorService.getLocation().getLatitude(), 1e-9);
        App.fix(20, 10);
        App.fix(40, 10);
        assertEquals(30, activity.sensorService.getLocation().getLatitude(), 1e-9);
        activity.findViewById(R.id.button_average).performClick();
        assertFalse(activity.findViewById(R.id.button_average).isSelected());
        activity.findViewById(R.id.button_average).performClick();
        // After turning it off and on again, the averaging starts afresh, so the first new fix
        // gives 50.
        App.fix(50, 10);
        assertEquals(50, activity.sensorService.getLocation().getLatitude(), 1e-9);
        App.fix(70, 10);
        // Turning it off goes back to the raw latest fix, 70, not the average 60.
        activity.findViewById(R.id.button_average).performClick();
        assertEquals(70, activity.sensorService.getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void withGpsOffTheDialogOffersTheLocationSettings() {
        // The provider is disabled before launch, so the prompt appears during startup.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = App.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ask_gps_settings), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // After recreation the prompt appears again. Its negative button must only dismiss it and
        // start nothing.
        activity.recreate();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
