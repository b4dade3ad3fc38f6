// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package z0;

import com.google.android.gms.maps.model.LatLng;

/** A marker on the map; its state is public for the map's view and for tests. */
public final class h_2 {
    private final x0.c_2 map;
    public LatLng position;
    public boolean visible;
    public final boolean flat;
    public a_2 icon;
    public float zIndex, alpha = 1, rotation;
    public final float anchorU, anchorV;
    public Object tag;

    public h_2(x0.c_2 map, i_2 options) {
        this.map = map;
        position = options.position;
        visible = options.visible;
        flat = options.flat;
        icon = options.icon;
        zIndex = options.zIndex;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public LatLng a() {
        return position;
    }

    public Object b() {
        return tag;
    }

    public boolean c() {
        return visible;
    }

    public void d() {
        map.markers.remove(this);
        map.changed();
    }

    public void e(float alpha) {
        this.alpha = alpha;
        map.changed();
    }

    public void f(a_2 icon) {
        this.icon = icon;
        map.changed();
    }

    public void g(LatLng position) {
        this.position = position;
        map.changed();
    }

    public void h(float rotation) {
        this.rotation = rotation;
        map.changed();
    }

    public void i(Object tag) {
        this.tag = tag;
    }

    public void j(boolean visible) {
        this.visible = visible;
        map.changed();
    }

    public void k(float zIndex) {
        this.zIndex = zIndex;
        map.changed();
    }
}
