/*
 * Receives GPS fixes and GNSS satellite status and passes both on to registered listeners. It
 * keeps the last fix, and while averaging is on it also keeps running sums so that getLocation can
 * return the mean position. The sums are zeroed whenever averaging is found off, on each fix and
 * on each getLocation call. startLocationUpdatesManuallyOnly and stop must be paired, and the
 * running flag keeps a second start from registering twice.
 */
package com.syvafen.compass;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * GPS fixes and satellite counts from the LocationManager, handed on to its listeners.
 */
public class SensorService implements android.location.LocationListener {
    /** Satellites in the last GNSS status. */
    public static int satelliteCount;

    /** While true, getLocation() is the mean of the fixes since it was turned on. */
    public boolean averaging;

    private final Context context;
    private final LocationManager locationManager;
    private final ArrayList<LocationListener> listeners = new ArrayList<>();
    private boolean running;
    private Location lastFix;
    private int fixCount;
    private double latitudeSum, longitudeSum, altitudeSum;

    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            satelliteCount = status.getSatelliteCount();
            // Iterating over a copy lets a listener add or remove listeners during the callback
            // without a ConcurrentModificationException.
            for (LocationListener l : new ArrayList<>(listeners)) l.onSatellitesUpdated(SensorService.this);
        }
    };

    public interface LocationListener {
        void onLocationUpdated(SensorService service);

        default void onSatellitesUpdated(SensorService service) {
        }

        /**
         * This is called when the provider is enabled and also when it is disabled, without saying
         * which.
         */
        void onStatusChanged();
    }

    public SensorService(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts GPS updates; returns quietly without the location permission. */
    public void startLocationUpdatesManuallyOnly() {
        // Without the permission, running stays false, so a later call tries again.
        if (running || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Updates come at most once per 1000 ms, with no minimum distance, and are delivered on
        // the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        locationManager.registerGnssStatusCallback(gnssCallback, null);
        running = true;
    }

    public void stop() {
        locationManager.removeUpdates(this);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public Location getLocation() {
        restartAverageWhenOff();
        // Without averaging, or before the first averaged fix, this is the raw last fix, or null
        // if no fix has arrived.
        if (!averaging || fixCount == 0) {
            return lastFix;
        }
        // The copy takes time, accuracy and provider from the last fix, while the position is the
        // mean. For example, latitudes of 10.0 and 10.2 give 10.1.
        Location mean = new Location(lastFix);
        mean.setLatitude(latitudeSum / fixCount);
        mean.setLongitude(longitudeSum / fixCount);
        mean.setAltitude(altitudeSum / fixCount);
        return mean;
    }

    public LatLng getLatLng() {
        Location location = getLocation();
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    public void addListener(LocationListener listener) {
        // A listener that is already registered is not added again, so it is called once per
        // event.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(LocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * The sums are cleared only while averaging is off; while it is on they are left alone.
     */
    void restartAverageWhenOff() {
        if (!averaging) {
            fixCount = 0;
            latitudeSum = longitudeSum = altitudeSum = 0;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastFix = location;
        // Zeroing the sums first means they never hold fixes from before averaging was last seen
        // off.
        restartAverageWhenOff();
        if (averaging) {
            fixCount++;
            latitudeSum += location.getLatitude();
            longitudeSum += location.getLongitude();
            altitudeSum += location.getAltitude();
        }
        for (LocationListener l : new ArrayList<>(listeners)) l.onLocationUpdated(this);
    }

    @Override
    public void onProviderEnabled(String provider) {
        for (LocationListener l : new ArrayList<>(listeners)) l.onStatusChanged();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling reports exactly as enabling does, so listeners must check the state
        // themselves.
        onProviderEnabled(provider);
    }
}
