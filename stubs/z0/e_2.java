// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package z0;

import com.google.android.gms.maps.model.LatLng;

/** A circle on the map; its state is public for the map's view and for tests. */
public final class e_2 {
    private final x0.c_2 map;
    public LatLng center;
    public boolean visible;
    public double radius;
    public int fillColor;
    public final int strokeColor;
    public final float strokeWidth;

    public e_2(x0.c_2 map, f_2 options) {
        this.map = map;
        center = options.center;
        visible = options.visible;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
    }

    public void a(LatLng center) {
        this.center = center;
        map.changed();
    }

    public void b(int fillColor) {
        this.fillColor = fillColor;
        map.changed();
    }

    public void c(double radius) {
        this.radius = radius;
        map.changed();
    }

    public void d(boolean visible) {
        this.visible = visible;
        map.changed();
    }
}
