// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package x0;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Draws the map's circles, routes and markers around the camera target on an equirectangular
 * scale (256 * 2^zoom pixels for 360 degrees), turned by the camera bearing. A drag pans the map,
 * a long press reports the point under the finger, a tap on a marker reports the marker.
 */
class MapView extends View {
    private static final int[] BACKGROUNDS = {0xfff2efe9, 0xfff2efe9, 0xfff2efe9, 0xffd8e6c8, 0xff34472f};
    private final c_2 map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private boolean dragging;

    MapView(Context context, c_2 map) {
        super(context);
        this.map = map;
        map.onChange = this::invalidate;
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent e, float dx, float dy) {
                if (!dragging) {
                    dragging = true;
                    map.startMove(c_2.REASON_GESTURE);
                }
                CameraPosition c = map.f();
                map.move(new CameraPosition(toLatLng(getWidth() / 2f + dx, getHeight() / 2f + dy), c.e, c.f, c.g));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map.longClickListener != null) map.longClickListener.onMapLongClick(toLatLng(e.getX(), e.getY()));
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ArrayList<z0.h_2> markers = byZIndex();
                for (int i = markers.size() - 1; i >= 0; i--) {
                    if (bounds(markers.get(i)).contains(e.getX(), e.getY()) && map.markerClickListener != null) {
                        // The listener's result is ignored; on false, the Maps SDK would also
                        // centre the camera on the marker and open its info window.
                        map.markerClickListener.onMarkerClick(markers.get(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && dragging) {
            dragging = false;
            map.idle();
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUNDS[map.g()]);
        float scale = scale();
        for (z0.k_2 line : map.polylines) {
            Path path = new Path();
            for (LatLng point : line.points) {
                float[] p = toScreen(point);
                if (path.isEmpty()) path.moveTo(p[0], p[1]);
                else path.lineTo(p[0], p[1]);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.color);
            paint.setStrokeWidth(line.width);
            canvas.drawPath(path, paint);
        }
        for (z0.e_2 circle : map.circles) {
            if (!circle.visible) continue;
            float[] p = toScreen(circle.center);
            float radius = (float) (circle.radius / 111320 * scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.fillColor);
            canvas.drawCircle(p[0], p[1], radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(circle.strokeColor);
            paint.setStrokeWidth(circle.strokeWidth);
            canvas.drawCircle(p[0], p[1], radius, paint);
        }
        for (z0.h_2 marker : byZIndex()) {
            float[] p = toScreen(marker.position);
            Drawable icon = icon(marker);
            canvas.save();
            canvas.translate(p[0], p[1]);
            // Only flat markers are turned here; the Maps SDK also turns a non-flat marker by its
            // rotation, relative to the screen.
            if (marker.flat) canvas.rotate(marker.rotation - map.f().g);
            icon.setBounds(-(int) (icon.getIntrinsicWidth() * marker.anchorU), -(int) (icon.getIntrinsicHeight() * marker.anchorV),
                    (int) (icon.getIntrinsicWidth() * (1 - marker.anchorU)), (int) (icon.getIntrinsicHeight() * (1 - marker.anchorV)));
            icon.setAlpha((int) (marker.alpha * 255));
            icon.draw(canvas);
            canvas.restore();
        }
    }

    /** The visible markers, lowest z-index first. */
    private ArrayList<z0.h_2> byZIndex() {
        ArrayList<z0.h_2> markers = new ArrayList<>();
        for (z0.h_2 marker : map.markers) if (marker.visible) markers.add(marker);
        markers.sort(Comparator.comparingDouble(m -> m.zIndex));
        return markers;
    }

    private Drawable icon(z0.h_2 marker) {
        return marker.icon.bitmap != null ? new BitmapDrawable(getResources(), marker.icon.bitmap)
                : getContext().getDrawable(marker.icon.resId);
    }

    private RectF bounds(z0.h_2 marker) {
        float[] p = toScreen(marker.position);
        Drawable icon = icon(marker);
        float w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
        return new RectF(p[0] - w * marker.anchorU, p[1] - h * marker.anchorV, p[0] + w * (1 - marker.anchorU), p[1] + h * (1 - marker.anchorV));
    }

    /**
     * Latitude is scaled linearly, like longitude; the Maps SDK uses Web Mercator, so points away
     * from the equator land elsewhere than on the real map.
     */
    private float scale() {
        return (float) (256 * Math.pow(2, map.f().e) / 360);
    }

    /** Longitude and latitude to this view's pixels. */
    private Matrix transform() {
        CameraPosition c = map.f();
        Matrix m = new Matrix();
        m.setTranslate((float) -c.d.e, (float) -c.d.d);
        m.postScale(scale(), -scale());
        m.postRotate(-c.g);
        m.postTranslate(getWidth() / 2f, getHeight() / 2f);
        return m;
    }

    private float[] toScreen(LatLng point) {
        float[] p = {(float) point.e, (float) point.d};
        transform().mapPoints(p);
        return p;
    }

    private LatLng toLatLng(float x, float y) {
        Matrix inverse = new Matrix();
        transform().invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return new LatLng(p[1], p[0]);
    }
}
