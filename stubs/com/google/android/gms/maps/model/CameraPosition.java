// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package com.google.android.gms.maps.model;

/** Where the camera looks: d target, e zoom, f tilt, g bearing (degrees). */
public final class CameraPosition {
    public final LatLng d;
    public final float e;
    public final float f;
    public final float g;

    /**
     * Unchecked here; the Maps SDK rejects bad tilt and wraps bearing.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        d = target;
        e = zoom;
        f = tilt;
        g = bearing;
    }
}
