// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package x0;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * The map: its markers, circles, polylines, camera, type (1 map, 3 terrain, 4 satellite) and
 * listeners. Camera moves apply at once and tell the camera listeners.
 */
public class c_2 {
    public static final int REASON_GESTURE = 1;
    public static final int REASON_DEVELOPER_ANIMATION = 3;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(z0.h_2 marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public final ArrayList<z0.h_2> markers = new ArrayList<>();
    public final ArrayList<z0.e_2> circles = new ArrayList<>();
    public final ArrayList<z0.k_2> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = 1;
    OnMarkerClickListener markerClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    OnMapLongClickListener longClickListener;
    private OnCameraIdleListener cameraIdleListener;
    Runnable onChange;

    public z0.e_2 a(z0.f_2 options) {
        z0.e_2 circle = new z0.e_2(this, options);
        circles.add(circle);
        changed();
        return circle;
    }

    public z0.h_2 b(z0.i_2 options) {
        z0.h_2 marker = new z0.h_2(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public z0.k_2 c(z0.l_2 options) {
        z0.k_2 polyline = new z0.k_2(this, options);
        polylines.add(polyline);
        changed();
        return polyline;
    }

    /** Animates the camera: here it arrives at once. */
    public void d(b_2.Update update) {
        // The move listener therefore fires once per call in this stub, whereas the SDK's animated
        // camera moves call it repeatedly while the camera travels.
        i(update);
    }

    public void e() {
        markers.clear();
        circles.clear();
        polylines.clear();
        changed();
    }

    public CameraPosition f() {
        return camera;
    }

    public int g() {
        return mapType;
    }

    public UiSettings h() {
        return uiSettings;
    }

    /** Moves the camera. */
    public void i(b_2.Update update) {
        startMove(REASON_DEVELOPER_ANIMATION);
        move(update.apply(camera));
        idle();
    }

    public void j(int type) {
        mapType = type;
        changed();
    }

    public void k(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void l(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void m(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void n(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void o(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    void startMove(int reason) {
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
    }

    void move(CameraPosition position) {
        camera = position;
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
        changed();
    }

    void idle() {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    /** Redraws the map's view after a change. */
    public void changed() {
        if (onChange != null) onChange.run();
    }
}
