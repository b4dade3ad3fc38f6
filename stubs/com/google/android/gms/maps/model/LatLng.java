// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package com.google.android.gms.maps.model;

/** A point: d latitude, e longitude, in degrees. */
public final class LatLng {
    public final double d;
    public final double e;

    /**
     * Kept raw; the Maps SDK clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        d = latitude;
        e = longitude;
    }
}
