/*
 * Test helpers that start MainActivity under Robolectric and feed it: launch grants permissions,
 * brings the activity to resumed and visible and drains the main looper; fix sends a GPS location
 * after a second of looper time; store writes a landmark straight into the repository.
 */
package com.syvafen.compass;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Launches MainActivity as a user does, with the permissions granted, and feeds the GPS. */
final class App {
    static ActivityController<MainActivity> launch(Intent intent) {
        // Idling after visible runs the work posted during start-up before the test looks at the
        // activity.
        ActivityController<MainActivity> controller = resumed(intent).visible();
        idle();
        return controller;
    }

    /** Resumed, before the map is ready. */
    static ActivityController<MainActivity> resumed(Intent intent) {
        // Granted before the activity is built, so any permission check during create already
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class, intent).create().start().postCreate(null).resume();
    }

    static MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
    }

    /** A fix one second after the last, as the GPS gives them. */
    static Location fix(double lat, double lon) {
        // Moving the paused looper on by a second also moves SystemClock, so successive fixes have
        // distinct elapsed times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Goes through the LocationManager shadow to registered listeners; idling then runs what
        // they posted.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
        return location;
    }

    /** A landmark stored in the app's repository. */
    static Landmark store(String name, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        Landmark landmark = new Landmark(name, location);
        // Unlike fix, no looper idling follows, and the location carries no accuracy or time.
        LandmarkRepository.from(RuntimeEnvironment.getApplication()).add(landmark);
        return landmark;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
