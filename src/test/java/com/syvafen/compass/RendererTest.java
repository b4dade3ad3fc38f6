/*
 * Exercises CompassRenderer, the drawer and Mesh without a GL context by handing them a GL10 proxy
 * that records the calls the asserts need. start() launches the activity, creates and sizes the
 * surface by hand, then draws frames until something is drawn. frame() clears the records and
 * draws once more, and draws() and viewMatrix() read those records back. Between frames the tests
 * change the compass fields, the selected landmark or the preferences, and call updateState to
 * hand the activity's state to the renderer.
 */
package com.syvafen.compass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.syvafen.argpscm3dpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    /** GL calls as "name arg…", for the calls the tests read. */
    private final List<String> calls = new ArrayList<>();
    /**
     * The argument kept for each recorded call, at the same index as its entry in calls.
     */
    private final List<Object> args = new ArrayList<>();
    /**
     * textures numbers the ids handed out, loaded counts glTexImage2D uploads, and mode holds the
     * last glMatrixMode value.
     */
    private int textures, loaded, mode;
    /** Per draw of the frame: whether the texture matrix was moved off the identity. */
    private final List<Boolean> moved = new ArrayList<>();
    /**
     * Whether the texture matrix is currently off the identity, as tracked by the proxy.
     */
    private boolean textureMoved;
    /**
     * Each recorded call becomes "name arg0 arg1" without the gl prefix; for example "DrawElements
     * 4 6" is six indices drawn as GL_TRIANGLES. Int-returning calls give 0 and all others give
     * null.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, a) -> {
        String name = method.getName();
        // Each glGenTextures call writes the next id (1, 2, 3…) at the offset given, so ids follow
        // creation order; only one id is written, whatever count is asked for.
        if (name.equals("glGenTextures")) ((int[]) a[1])[(int) a[2]] = ++textures;
        if (name.equals("glTexImage2D")) loaded++;
        if (name.equals("glMatrixMode")) mode = (int) a[0];
        // In GL_TEXTURE mode, loading the identity clears the flag, and any rotate, translate or
        // matrix load sets it.
        if (mode == GL10.GL_TEXTURE && name.matches("glLoadIdentity|glRotatef|glTranslatef|glLoadMatrixf")) textureMoved = !name.equals("glLoadIdentity");
        if (name.equals("glDrawElements")) moved.add(textureMoved);
        if (name.matches("glDrawElements|glBindTexture|glRotatef|glTexImage2D|glMultMatrixf|glVertexPointer|glTexCoordPointer")) {
            calls.add(name.substring(2) + " " + a[0] + " " + a[1]);
            // glMultMatrixf keeps its matrix array; the others keep their last argument, such as
            // the vertex or texture-coordinate buffer.
            args.add(a[name.equals("glMultMatrixf") ? 0 : a.length - 1]);
        }
        return method.getReturnType() == int.class ? 0 : null;
    });
    private MainActivity activity;
    private CompassRenderer renderer;

    private void start() throws Exception {
        activity = App.launch();
        renderer = activity.compassRenderer;
        // Robolectric provides no GL thread, so the surface callbacks are run here by hand on the
        // test thread.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 800);
        renderer.setDisplayWidth(400);
        // Frames are drawn every 20 ms, at most 100 times (about 2 s), until one draws anything.
        for (int i = 0; i < 100 && draws().isEmpty(); i++) {
            Thread.sleep(20);
            frame();
        }
    }

    private void frame() {
        calls.clear();
        args.clear();
        moved.clear();
        renderer.onDrawFrame(gl);
    }

    /** The frame's draws: mode and index count, with the texture bound last. */
    private String draws() {
        StringBuilder s = new StringBuilder();
        String texture = "";
        for (String call : calls) {
            // The third word of "BindTexture target id" is the id that later draws are tagged
            // with.
            if (call.startsWith("BindTexture")) texture = call.split(" ")[2];
            // "DrawElements 4 6" after binding texture 2 becomes "4x6@2".
            if (call.startsWith("DrawElements")) s.append(call.split(" ")[1]).append('x').append(call.split(" ")[2]).append('@').append(texture).append(' ');
        }
        return s.toString().trim();
    }

    private float[] viewMatrix() {
        // Returns the first 4x4 glMultMatrixf argument; with none, calls.get runs past the end and
        // throws IndexOutOfBoundsException.
        for (int i = 0; ; i++) {
            if (calls.get(i).startsWith("MultMatrixf") && ((float[]) args.get(i)).length == 16) return (float[]) args.get(i);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void surfaceCreationLoadsTexturesAndAFrameDrawsItsPartsInOrder() throws Exception {
        start();
        // Surface creation uploads three textures, ids 1 to 3.
        assertEquals(3, loaded);
        frame();
        // The frame order is fixed: a six-index part on texture 2, a six-index part on texture 3,
        // two three-index parts on texture 3, then texture 1's six- and three-index parts.
        assertEquals("4x6@2 4x6@3 4x3@3 4x3@3 4x6@1 4x3@1", draws());
        Landmark target = new Landmark("T", App.fix(1, 0));
        target.location.setLatitude(2);
        LandmarkRepository.getInstance().add(target);
        // Selecting a landmark adds one more three-index part on texture 1.
        LandmarkRepository.getInstance().setSelectedId(target.id);
        activity.orientationSensor.trueHeading = 30;
        renderer.updateState(activity);
        frame();
        assertEquals("4x6@2 4x6@3 4x3@3 4x3@3 4x6@1 4x3@1 4x3@1", draws());
        // The heading 30 is applied as a rotation by -30, of which the record keeps only the angle
        // and x; the second rotation's -0.0 is a negated zero angle.
        assertTrue(calls.contains("Rotatef -30.0 0.0"));
        assertTrue(calls.contains("Rotatef -0.0 0.0"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("enablePitch", false).commit();
        // Preferences are read during the frame, so the committed change shows without
        // updateState: with pitch off, five parts are drawn and only the first has a moved texture
        // matrix.
        frame();
        assertEquals(List.of(true, false, false, false, false), moved);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("enableRoll", false).putBoolean("enablePitch", false).commit();
        frame();
        // With both roll and pitch off, only the texture-1 parts remain.
        assertEquals("4x6@1 4x3@1 4x3@1", draws());
    }

    @Test
    public void updateStateWritesTheAttitudeIntoTheViewMatrix() throws Exception {
        start();
        CompassManager compass = activity.orientationSensor;
        compass.pitch = -90;
        compass.roll = 5;
        renderer.updateState(activity);
        frame();
        float[] matrix = viewMatrix();
        // Setting the pitch and roll fields alone leaves the view matrix at the identity; the
        // matrix follows compass.attitude.
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, matrix, 1e-6f);
        compass.attitude.setFromAxisAngle((float) (-Math.PI / 2), 0, 0, 1);
        renderer.updateState(activity);
        frame();
        matrix = viewMatrix();
        // A -90° turn about z gives column 1 = (-1, 0, 0), which is the y axis turned by +90°, so
        // the view matrix holds the inverse of the attitude.
        assertArrayEquals(new float[]{-1, 0, 0}, new float[]{matrix[4], matrix[5], matrix[6]}, 1e-6f);
    }

    @Test
    public void theCameraButtonsStartAndStopTheBackCameraIntoTheTexture() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        start();
        App.idle();
        frame();
        // A fourth texture, id 4, is drawn first, ahead of the texture-2 part.
        assertTrue(draws().startsWith("4x6@4 4x6@2 "));
        Object helper = field(renderer, "cameraHelper");
        // Zoom in opens the camera and starts its preview.
        activity.findViewById(R.id.camera_zoom_in).performClick();
        Camera camera = (Camera) field(helper, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Closing the drawer to 0 releases the camera, and reopening it to 300 opens a new Camera,
        // which is why the field is read again.
        activity.setDrawerPosition(0, false);
        assertTrue(shadowOf(camera).isReleased());
        activity.setDrawerPosition(300, false);
        camera = (Camera) field(helper, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        activity.findViewById(R.id.camera_zoom_out).performClick();
        assertTrue(shadowOf(camera).isReleased());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("enableRoll", false).putBoolean("enablePitch", false).commit();
        frame();
        // With roll and pitch off, three parts are drawn and only the first has a moved texture
        // matrix.
        assertEquals(List.of(true, false, false), moved);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("enableCamera", false).commit();
        frame();
        // Turning the camera setting off drops the texture-4 draw.
        assertFalse(draws().contains("@4"));
    }

    @Test
    @Config(qualifiers = "land")
    public void draggingTheDrawerResizesTheCompassAndStoresItPerOrientation() {
        // Under the land qualifier the size is stored as drawerPositionLand.
        activity = App.launch();
        View drawer = activity.findViewById(R.id.drawer);
        int start = activity.getCompassSize();
        // A 50 px drag to the right grows the compass by 50 and stores the new size.
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 350, 10, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 350, 10, 0));
        assertEquals(start + 50, activity.getCompassSize());
        assertEquals(start + 50, PreferenceManager.getDefaultSharedPreferences(activity).getInt("drawerPositionLand", 0));
        assertTrue(activity.compassActive);
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        // Drags past either end clamp. To the left the size stops at 0, which also turns the
        // compass off; to the right it stops at the compass view's width less the drawer's own
        // width.
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -5000, 10, 0));
        assertEquals(0, activity.getCompassSize());
        assertFalse(activity.compassActive);
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5000, 10, 0));
        assertEquals(activity.findViewById(R.id.compass).getWidth() - drawer.getLayoutParams().width, activity.getCompassSize());
    }

    @Test
    public void aTapTogglesTheOverlayAndKeepScreenOnFollowsItsSetting() throws Exception {
        // Set before launch, so that start() already finds keepScreenOn on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("keepScreenOn", true).commit();
        start();
        View compass = activity.findViewById(R.id.compass);
        assertTrue(compass.getKeepScreenOn());
        // A tap turns the overlay on: after updateState the frame adds a 1x4 draw, four indices as
        // GL_LINES with texture 3 bound, and a second tap removes it.
        compass.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        renderer.updateState(activity);
        frame();
        assertEquals("4x6@2 4x6@3 4x3@3 4x3@3 1x4@3 4x6@1 4x3@1", draws());
        compass.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        renderer.updateState(activity);
        frame();
        assertFalse(draws().contains("1x4"));
    }

    @Test
    public void meshesScaleTheirVerticesAndNeedVerticesAndIndices() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        new Mesh(res.getXml(R.xml.compass_north), 1.8f).draw(gl, false);
        new Mesh(res.getXml(R.xml.compass_fix), 2f).draw(gl, false);
        // A fresh test instance starts with empty lists. args then holds the card's VertexPointer,
        // TexCoordPointer and DrawElements, followed by compass_fix's VertexPointer and
        // DrawElements, since that mesh sets no texture coordinates.
        FloatBuffer card = (FloatBuffer) args.get(0), needle = (FloatBuffer) args.get(3);
        // Vertices come out multiplied by the factor given: -1.8 is a file value of -1 times 1.8.
        assertEquals(-1.8f, card.get(0), 1e-6f);
        assertEquals(2f, needle.get(1), 1e-6f);
        assertTrue(calls.get(1).startsWith("TexCoordPointer"));
        assertTrue(calls.get(4).startsWith("DrawElements"));
        // An XML without vertices and indices is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Mesh(res.getXml(R.xml.preferences), 1));
    }
}
