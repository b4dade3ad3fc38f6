// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package z0;

import com.google.android.gms.maps.model.LatLng;

/** Marker options: C position, D visible, n flat, y icon, E z-index, m anchor. */
public final class i_2 {
    /**
     * In this stub the position starts at (0, 0), unlike the SDK's marker options, whose position
     * starts as null.
     */
    LatLng position = new LatLng(0, 0);
    boolean visible = true, flat;
    a_2 icon;
    float zIndex, anchorU = 0.5f, anchorV = 1f;

    public i_2 C(LatLng position) {
        this.position = position;
        return this;
    }

    public i_2 D(boolean visible) {
        this.visible = visible;
        return this;
    }

    public i_2 n(boolean flat) {
        this.flat = flat;
        return this;
    }

    public i_2 y(a_2 icon) {
        this.icon = icon;
        return this;
    }

    public i_2 E(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public i_2 m(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
