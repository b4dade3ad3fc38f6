// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package z0;

import com.google.android.gms.maps.model.LatLng;

/** Circle options: m centre, z visible, x radius (metres), n fill colour, A stroke width, y stroke colour. */
public final class f_2 {
    /**
     * In this stub the centre starts at (0, 0), unlike the SDK's circle options, whose centre
     * starts as null.
     */
    LatLng center = new LatLng(0, 0);
    boolean visible = true;
    double radius;
    int fillColor, strokeColor = 0xff000000;
    float strokeWidth = 10;

    public f_2 m(LatLng center) {
        this.center = center;
        return this;
    }

    public f_2 z(boolean visible) {
        this.visible = visible;
        return this;
    }

    public f_2 x(double radius) {
        this.radius = radius;
        return this;
    }

    public f_2 n(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public f_2 A(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public f_2 y(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }
}
