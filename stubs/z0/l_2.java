// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package z0;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/** Polyline options: o geodesic, n colour, A width, B z-index, m add a point. */
public final class l_2 {
    final ArrayList<LatLng> points = new ArrayList<>();
    boolean geodesic;
    int color = 0xff000000;
    float width = 10, zIndex;

    public l_2 o(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public l_2 n(int color) {
        this.color = color;
        return this;
    }

    public l_2 A(float width) {
        this.width = width;
        return this;
    }

    public l_2 B(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public l_2 m(LatLng point) {
        points.add(point);
        return this;
    }
}
