// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package z0;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** A polyline on the map; its state is public for the map's view and for tests. */
public final class k_2 {
    private final x0.c_2 map;
    public final List<LatLng> points;
    public final boolean geodesic;
    public final int color;
    public final float width, zIndex;

    public k_2(x0.c_2 map, l_2 options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        geodesic = options.geodesic;
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
    }

    public void a() {
        map.polylines.remove(this);
        map.changed();
    }
}
