// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package x0;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Camera updates: a(position) moves to a position, b(target) to a target at the same zoom, tilt and bearing. */
public final class b_2 {
    public interface Update {
        CameraPosition apply(CameraPosition current);
    }

    public static Update a(CameraPosition position) {
        return current -> position;
    }

    public static Update b(LatLng target) {
        return current -> new CameraPosition(target, current.e, current.f, current.g);
    }
}
