/*
 * Robolectric tests of the map screen in MainActivity: the first fix arrives before the map is
 * ready, and the test then checks what the ready map applies, meaning the saved zoom, markers and
 * route. Further tests cover the type and north buttons, the camera following the fix until a
 * drag, long-press and marker-tap selection, and a pixel-level drawing check. Orientation-driven
 * camera changes are pushed by calling onOrientationUpdated directly, and prefs written in one
 * launch must survive into the next.
 */
package com.syvafen.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvafen.argpscm3dpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private MainActivity activity;
    private Landmark landmark;

    /** A landmark 0.3° north of the first fix, which arrives before the map has loaded. */
    private void launch(boolean selected) {
        // The landmark is stored again on every call, so a second launch in the same test also has
        // it.
        landmark = App.store("Peak", 45.3, 7);
        if (selected) LandmarkRepository.getInstance().setSelectedId(landmark.id);
        ActivityController<MainActivity> controller = App.resumed(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45);
        fix.setLongitude(7);
        fix.setAccuracy(10000);
        fix.setTime(System.currentTimeMillis());
        // The fix is handed straight to sensorService while the activity is resumed but not yet
        // visible. The map must pick it up once it is ready.
        controller.get().sensorService.onLocationChanged(fix);
        activity = controller.visible().get();
        App.idle();
    }

    private void update() throws InterruptedException {
        // Waits 40 ms, then pushes one orientation update by hand, as the camera checks need.
        Thread.sleep(40);
        activity.onOrientationUpdated(activity.orientationSensor);
    }

    private View mapView() {
        // The map fragment is found by its class name as the tag.
        return activity.getSupportFragmentManager().findFragmentByTag(x0.g_2.class.getName()).getView();
    }

    private void touch(int action, float x, float y) {
        mapView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private z0.h_2 landmarkMarker() {
        return activity.map.markers.stream().filter(m -> Long.valueOf(landmark.id).equals(m.tag)).findFirst().get();
    }

    @Test
    public void theReadyMapShowsLandmarksAndRouteAtTheFixWithTheSavedZoom() {
        // A saved mapzoomlevel of 11 must be applied instead of the 8 that the type-button test
        // sees.
        prefs.edit().putInt("mapzoomlevel", 11).commit();
        launch(true);
        assertEquals(45, activity.map.f().d.d, 1e-9);
        assertEquals(11, activity.map.f().e, 0);
        assertEquals(0.25f, landmarkMarker().zIndex, 0);
        assertEquals(45.3, activity.map.polylines.get(0).points.get(1).d, 1e-9);
    }

    @Test
    public void theTypeButtonCyclesAndTheTypeIsRestored() {
        launch(false);
        assertEquals(8, activity.map.f().e, 0);
        // Each press moves to the next value shown. The cycle returns to 4, which must also be the
        // type restored on the next launch.
        int[] cycle = {4, 3, 1, 4};
        for (int type : cycle) {
            activity.findViewById(R.id.button_mapmode).performClick();
            assertEquals(type, activity.map.g());
        }
        activity.finish();
        launch(false);
        assertEquals(4, activity.map.g());
    }

    @Test
    public void theCameraFollowsTheFixUntilADragAndCentresOnTheLandmark() throws Exception {
        launch(true);
        activity.findViewById(R.id.button_center_location).performClick();
        App.fix(46, 7);
        update();
        assertEquals(46, activity.map.f().d.d, 1e-9);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Dragging the view down by 60 px must move the value read through f().d.d north of 46,
        // and it must stop following the next fix at 47.
        touch(MotionEvent.ACTION_MOVE, 100, 160);
        touch(MotionEvent.ACTION_UP, 100, 160);
        double dragged = activity.map.f().d.d;
        assertTrue(dragged > 46);
        App.fix(47, 7);
        update();
        assertEquals(dragged, activity.map.f().d.d, 1e-9);
        activity.findViewById(R.id.button_center_landmark).performClick();
        assertEquals(45.3, activity.map.f().d.d, 1e-9);
    }

    @Test
    public void theNorthButtonCyclesNorthUpHeadingUpAndTilted() throws Exception {
        launch(false);
        ImageView north = activity.findViewById(R.id.compass_north);
        // The heading and pitch are set directly on the sensor before the update. Two presses of
        // the north button change f().g and f().f as asserted, and mapOrientation stores 1.
        activity.orientationSensor.trueHeading = 90;
        activity.orientationSensor.pitch = -30;
        update();
        assertEquals(90, activity.map.f().g, 0);
        assertEquals(60, activity.map.f().f, 0);
        assertEquals(7500, north.getDrawable().getLevel());
        north.performClick();
        update();
        assertEquals(0, activity.map.f().g, 0);
        assertEquals(10000, north.getDrawable().getLevel());
        north.performClick();
        update();
        assertEquals(90, activity.map.f().g, 0);
        assertEquals(0, activity.map.f().f, 0);
        assertEquals(1, prefs.getInt("mapOrientation", -1));
    }

    @Test
    public void aLongPressAddsHereAndAMarkerTapTogglesTheSelection() {
        launch(false);
        // Holding for one second of looper time at the centre makes a long press. The edit dialog
        // opens with the latitude at the centre, about 45.
        touch(MotionEvent.ACTION_DOWN, mapView().getWidth() / 2f, mapView().getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, mapView().getWidth() / 2f, mapView().getHeight() / 2f);
        View edit = activity.getSupportFragmentManager().findFragmentByTag(LandmarkEditDialog.class.getName()).requireView();
        assertEquals(45, Double.parseDouble(((EditText) edit.findViewById(R.id.latitudeEditText)).getText().toString()), 1e-4);
        activity.centerOnLandmark(landmark);
        // With the map centred on the landmark, the first tap on its marker selects it (zIndex
        // 0.25f, one route). The second tap clears the selection and sets zIndex back to 0.2f.
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, mapView().getWidth() / 2f, mapView().getHeight() / 2f);
            touch(MotionEvent.ACTION_UP, mapView().getWidth() / 2f, mapView().getHeight() / 2f);
            App.idle();
            if (i == 0) {
                assertEquals(landmark.id, LandmarkRepository.getInstance().getSelected().id);
                assertEquals(0.25f, landmarkMarker().zIndex, 0);
                assertEquals(1, activity.map.polylines.size());
            }
        }
        assertNull(LandmarkRepository.getInstance().getSelected());
        assertEquals(0.2f, landmarkMarker().zIndex, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMapViewDrawsTheRouteCircleAndMarkers() {
        launch(true);
        View map = mapView();
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        int x = map.getWidth() / 2, y = map.getHeight() / 2;
        // At zoom 8 the world is 256 × 2⁸ = 65536 px wide, so about 182.04 px per degree. The
        // landmark is 0.3° ≈ 55 px above the centre, and the halfway point is about 27 px above
        // it.
        float perDegree = (float) (256 * Math.pow(2, 8) / 360);
        assertEquals(0xff00ff00, bitmap.getPixel(x, (int) (y - 0.15 * perDegree)));
        // Twelve pixels right of the centre falls inside the circle, which must be clearly bluer
        // than red.
        int circle = bitmap.getPixel(x + 12, y);
        assertTrue(Color.blue(circle) > Color.red(circle) + 10);
        assertEquals(0xff2e7d32, bitmap.getPixel(x, (int) (y - 0.3 * perDegree) + 4));
    }
}
