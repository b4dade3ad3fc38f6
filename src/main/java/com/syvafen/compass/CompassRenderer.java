/*
 * Draws each frame with OpenGL ES 1.x: the camera preview as an external texture stretched over a
 * quad, then the roll and pitch indicators, the axis lines and the 3D compass card, needle and
 * landmark pointer, each layer with its own viewport and projection. The UI side feeds angles, the
 * attitude matrix, locations and overlay mode through updateState and the view size through
 * setDisplayWidth, while the GL thread reads them in onDrawFrame; these methods share the lock on
 * this instance. onSurfaceCreated loads textures, creates the SurfaceTexture and builds the meshes
 * on a background thread, and frames are skipped until that thread marks the renderer ready.
 */
package com.syvafen.compass;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.preference.PreferenceManager;
import android.view.Surface;

import util.AppUtils;
import util.Vector3;

import com.syvafen.argpscm3dpro.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CompassRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private final SurfaceViewOpenGL surfaceView;
    private final SharedPreferences preferences;
    private final CameraHelper cameraHelper;
    /**
     * Texture names created in onSurfaceCreated; the camera one is bound as
     * GL_TEXTURE_EXTERNAL_OES, the others as 2D textures.
     */
    private int cameraTextureId, compassTextureId, rollTextureId, pitchTextureId;
    private SurfaceTexture cameraTexture;
    /**
     * viewWidth and viewHeight are recomputed every frame from the surface size and displayWidth;
     * viewports start at y = surfaceHeight - viewHeight, which puts the view at the top of the
     * surface because the GL viewport origin is bottom-left.
     */
    private int displayWidth = 0, viewWidth, viewHeight, screenRotation, surfaceWidth, surfaceHeight;
    /**
     * Set by markReady after the meshes are built; onDrawFrame draws nothing while it is false.
     */
    private boolean ready;

    // offset of the compass model
    private final Vector3 tiltOffset = new Vector3(0, 0, -0.75f);

    // roll angle for roll indicator
    private float rollAngle = 0;

    // pitch angle for pitch indicator
    private float pitchAngle = 0;
    private float headingAngle = 0;
    /**
     * Copied from MainActivity.viewMode; any non-zero value makes the compass translucent and
     * turns on the axis lines.
     */
    private int overlayMode = 0;
    private Mesh compassFixMesh, indicatorMesh, rollHalfMesh, squareMesh, lineMesh;
    private Mesh cameraQuadMesh, compassNorthMesh, compassLandmarkMesh;
    /**
     * Set by onFrameAvailable and cleared when onDrawFrame latches the frame, so each new camera
     * image is uploaded once.
     */
    private boolean frameAvailable = false;
    /**
     * Filled each camera frame from the SurfaceTexture and loaded as the texture matrix for the
     * camera quad.
     */
    float[] cameraTransformMatrix = new float[16];
    private Location currentLocation, targetLocation;

    // attitude matrix of the device, applied to the compass
    private final float[] viewMatrix = new float[16];

    CompassRenderer(SurfaceViewOpenGL surfaceView) {
        super();

        this.surfaceView = surfaceView;
        preferences = PreferenceManager.getDefaultSharedPreferences(surfaceView.getContext());

        // A local is used because the final field may be assigned only once; any failure building
        // the helper leaves it null, and every camera path then checks for null and skips the
        // camera.
        CameraHelper helperCamera;
        try {
            helperCamera = new CameraHelper(surfaceView.getContext());
        } catch (Exception e) {
            helperCamera = null;
        }
        cameraHelper = helperCamera;
    }

    /**
     * Draws three passes, each rebuilding the model-view matrix the same way: rotate about z by
     * the screen rotation, scale by 0.8, apply the device attitude, then shift by tiltOffset. The
     * card follows the attitude alone, the needle is also turned by the heading and the landmark
     * pointer by the bearing to the target.
     */
    private void drawCompass(GL10 gl) {
        // set 3D model view matrix
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        if (overlayMode != 0) {
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        } else
            gl.glDisable(GL10.GL_BLEND);

        gl.glEnable(GL10.GL_COLOR_MATERIAL);
        gl.glEnable(GL10.GL_CULL_FACE);

        // compass card texture
        gl.glBindTexture(GL10.GL_TEXTURE_2D, compassTextureId);

        gl.glLoadIdentity();
        if (screenRotation == Surface.ROTATION_90)
            gl.glRotatef(90, 0, 0, 1);
        if (screenRotation == Surface.ROTATION_180)
            gl.glRotatef(180, 0, 0, 1);
        if (screenRotation == Surface.ROTATION_270)
            gl.glRotatef(-90, 0, 0, 1);
        gl.glScalef(0.8f, 0.8f, 0.8f);
        gl.glMultMatrixf(viewMatrix, 0);
        gl.glTranslatef(tiltOffset.x, tiltOffset.y, tiltOffset.z);

        // Overlay modes draw the compass at 40% opacity with alpha blending so the scene behind
        // stays visible; otherwise it is opaque and blending is off.
        float alpha;
        if (overlayMode != 0)
            alpha = 0.4f;
        else
            alpha = 1f;

        gl.glColor4f(1, 1, 1, alpha);
        compassNorthMesh.draw(gl, false);

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_LIGHTING);
        // compass needle
        gl.glLoadIdentity();
        if (screenRotation == Surface.ROTATION_90)
            gl.glRotatef(90, 0, 0, 1);
        if (screenRotation == Surface.ROTATION_180)
            gl.glRotatef(180, 0, 0, 1);
        if (screenRotation == Surface.ROTATION_270)
            gl.glRotatef(-90, 0, 0, 1);
        gl.glScalef(0.8f, 0.8f, 0.8f);
        gl.glMultMatrixf(viewMatrix, 0);
        gl.glTranslatef(tiltOffset.x, tiltOffset.y, tiltOffset.z);

        // The needle is turned by the negated true heading in degrees, e.g. a heading of 90 gives
        // a -90 degree turn about z.
        gl.glRotatef(-headingAngle, 0, 0, 1);
        gl.glColor4f(165f / 255f, 75 / 255f, 71 / 255f, alpha);
        compassFixMesh.draw(gl, false);
        // The pointer needs a target in the repository and both locations from the last
        // updateState; any exception while drawing it is caught and only that pointer is skipped
        // for this frame.
        if (LandmarkRepository.getInstance().getTarget() != null) {

            try {
                if ((currentLocation != null) && (targetLocation != null)) {
                    gl.glLoadIdentity();
                    if (screenRotation == Surface.ROTATION_90)
                        gl.glRotatef(90, 0, 0, 1);
                    if (screenRotation == Surface.ROTATION_180)
                        gl.glRotatef(180, 0, 0, 1);
                    if (screenRotation == Surface.ROTATION_270)
                        gl.glRotatef(-90, 0, 0, 1);
                    gl.glScalef(0.8f, 0.8f, 0.8f);
                    gl.glMultMatrixf(viewMatrix, 0);
                    gl.glTranslatef(tiltOffset.x, tiltOffset.y, tiltOffset.z);

                    // bearingTo gives degrees east of true north, so the pointer is turned the
                    // same way as the needle; a target due east gives -90.
                    gl.glRotatef(-currentLocation.bearingTo(targetLocation), 0, 0, 1);

                    gl.glColor4f(154 / 255f, 1, 133 / 255f, alpha);
                    compassLandmarkMesh.draw(gl, false);
                }
            } catch (
                    Exception e) {

            }
        }

    }

    /**
     * The blend factors give source times (1 - destination), so white lines invert whatever lies
     * beneath them and stay visible over any camera image. The GL state is set on every frame, but
     * the lines are drawn only in overlay modes.
     */
    private void drawGrid(GL10 gl) {
        // do not use cull-face for line meshes
        gl.glDisable(GL10.GL_CULL_FACE);

        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_COLOR, GL10.GL_ZERO);
        gl.glLineWidth(2.0f);
        if (overlayMode != 0) {
            gl.glColor4f(1, 1, 1, 1);
            lineMesh.draw(gl, false);
        }
    }

    /**
     * Draws in the 2D space set up by setupCameraViewport; aspect is its result and places the
     * pitch bar at the right edge, which lies at x = aspect when the view is wider than tall and
     * at x = 1 otherwise.
     */
    private void drawRollAndPitch(GL10 gl, float aspect) {
        // blitted indicators are drawn without depth test
        gl.glDisable(GL10.GL_DEPTH_TEST);

        // setup blending function
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        if (preferences.getBoolean("enableRoll", true)) {
            // The roll disc fades as the device pitches: pitch 0 gives full opacity, 45 gives 0.5
            // and ±90 makes it invisible.
            gl.glColor4f(1, 1, 1, 1 - Math.abs(pitchAngle / 90));

            // setup texture for roll indicator
            gl.glBindTexture(GL10.GL_TEXTURE_2D, rollTextureId);

            // setup texture matrix for rotation of the half disc
            gl.glMatrixMode(GL10.GL_TEXTURE);

            // Rotating about the texture centre (0.5, 0.5) turns the disc image by rollAngle while
            // the mesh itself stays put.
            gl.glLoadIdentity();
            gl.glTranslatef(0.5f, 0.5f, 0);
            gl.glRotatef(rollAngle, 0, 0, 1);
            gl.glTranslatef(-0.5f, -0.5f, 0);
            gl.glMatrixMode(GL10.GL_MODELVIEW);

            gl.glScalef(0.9f, 0.9f, 0);
            gl.glTranslatef(0f, -0.1f, 0);
            rollHalfMesh.draw(gl, false);

            // The texture matrix is reset so that later textured draws are not rotated.
            gl.glMatrixMode(GL10.GL_TEXTURE);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL10.GL_MODELVIEW);

        }

        gl.glColor4f(1, 1, 1, 1);
        if (preferences.getBoolean("enablePitch", true)) {
            gl.glLoadIdentity();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, pitchTextureId);
            // compensate aspect
            if (aspect > 1)
                gl.glTranslatef(1.01f * aspect, 0, 0);
            else
                gl.glTranslatef(1.01f, 0, 0);
            // With the quad spanning -1 to 1, the translate by -1 and the scale by 0.2 give x from
            // -0.4 to 0, and the earlier translate moves that strip to end at 1.01 times the right
            // edge.
            gl.glScalef(0.2f, 1f, 0);
            gl.glTranslatef(-1, 0, 0);

            gl.glMatrixMode(GL10.GL_TEXTURE);
            gl.glLoadIdentity();
            // Texture v is mapped to (v - 0.5) * 0.5 + 0.5 - pitch / 360, so half the texture
            // height shows: 0.25 to 0.75 at pitch 0 and 0 to 0.5 at pitch 90; GL_REPEAT on this
            // texture wraps larger shifts.
            gl.glTranslatef(0.0f, 0.5f - pitchAngle / 360, 0);
            gl.glScalef(1f, 0.5f, 0);
            gl.glTranslatef(0.0f, -0.5f, 0);
            squareMesh.draw(gl, true);

            // Still in texture mode, so this clears the pitch scroll before switching back.
            gl.glLoadIdentity();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
        }
        gl.glDisable(GL10.GL_BLEND);

        // The compass is pushed back along z only while the roll indicator is shown; drawCompass
        // reads tiltOffset later in the same frame.
        if (preferences.getBoolean("enableRoll", true)) {

            tiltOffset.set(0, 0, -0.75f);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glLoadIdentity();
            // The indicator mesh marks the roll disc here, and the same mesh turned by -90 degrees
            // marks the pitch bar at the right edge.
            gl.glTranslatef(0, 0.6f, 0);
            indicatorMesh.draw(gl, false);
        } else {
            tiltOffset.set(0, 0, 0);
        }

        if (preferences.getBoolean("enablePitch", true)) {
            gl.glLoadIdentity();
            if (aspect > 1)
                gl.glTranslatef(0.99f * aspect, 0, 0);
            else
                gl.glTranslatef(0.99f, 0, 0);
            gl.glRotatef(-90, 0, 0, 1);
            indicatorMesh.draw(gl, false);
        }
    }

    /**
     * Runs on the background thread started in onSurfaceCreated, reading each mesh from an XML
     * resource.
     */
    private void initMeshes() {
        compassFixMesh = new Mesh(surfaceView.getContext().getResources().getXml(R.xml.compass_fix), 1.8f);
        compassNorthMesh = new Mesh(surfaceView.getContext().getResources().getXml(R.xml.compass_north), 1.8f);
        compassLandmarkMesh = new Mesh(surfaceView.getContext().getResources().getXml(R.xml.compass_landmark), 1.8f);

        // mesh with texture for blitting
        rollHalfMesh = new Mesh(surfaceView.getContext().getResources().getXml(R.xml.roll_half), 1.0f);
        indicatorMesh = new Mesh(surfaceView.getContext().getResources().getXml(R.xml.indicator), 1.0f);
        squareMesh = new Mesh(surfaceView.getContext().getResources().getXml(R.xml.square), 1.0f);

        // axes mesh
        lineMesh = new Mesh(new float[]{-1, 0, 0, 1, 0, 0, 0, -1, 0, 0, 1, 0}, null, null, null,
                new short[]{0, 1, 2, 3});
        // Vertices are drawn in pairs as separate segments: one along x and one along y, each from
        // -1 to 1.
        lineMesh.drawMode = GL10.GL_LINES;

        // quad for the camera
        cameraQuadMesh = new Mesh(new float[]
                {
                        -1, 1, 0,
                        -1, -1, 0,
                        1, -1, 0,
                        1, 1, 0,
                },
                null,
                null,
                new float[]
                        {
                                0, 1,
                                0, 0,
                                1, 0,
                                1, 1,
                        },
                new short[]{0, 1, 2, 2, 3, 0});
        // Called only after every mesh has been built, so the first frame that passes the ready
        // check has all meshes in place.
        markReady();
    }

    private void markReady() {
        synchronized (this) {
            ready = true;
        }
    }

    public void pauseCamera() {
        if (cameraHelper != null)
            cameraHelper.pause();
    }

    /**
     * Keeps unit shapes square: for a 2000x1000 view aspect is 2 and x is scaled by 0.5, so x runs
     * from -2 to 2 and y from -1 to 1; for a taller view y is scaled instead. The z scale of 0
     * flattens everything onto one plane.
     */
    private float setupCameraViewport(GL10 gl, int width) {
        gl.glViewport(0, surfaceHeight - viewHeight, width, viewHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float aspect = width / (float) viewHeight;
        if (aspect > 1.0f)
            gl.glScalef(1.0f / aspect, 1.0f, 0.0f);
        else
            gl.glScalef(1.0f, aspect, 0.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        return aspect;
    }

    /**
     * Scales the opposite way to setupCameraViewport so the -1..1 axis lines reach every edge: for
     * aspect 2 y is stretched by 2, and for aspect 0.5 x is stretched by 2.
     */
    private void setupViewport(GL10 gl, int width) {
        gl.glViewport(0, surfaceHeight - viewHeight, width, viewHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float aspect = width / (float) viewHeight;
        if (aspect > 1)
            gl.glScalef(1, aspect, 0);
        else
            gl.glScalef(1 / aspect, 1, 0);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /**
     * Orthographic view with the eye at z = 30 looking at the origin, near plane 10 and far plane
     * 600. Either branch makes the shorter side span ±2.1 units: landscape 2000x1000 gives scale
     * 4.2, x ±4.2 and y ±2.1; portrait 1000x2000 gives scale 4.2, x ±2.1 and y ±4.2.
     */
    private void setupProjection(GL10 gl) {
        gl.glViewport(0, surfaceHeight - viewHeight, viewWidth, viewHeight);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float aspect = viewWidth / (float) viewHeight;
        if (surfaceView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape orientation
            float scale = 2.1f * Math.max(aspect, 1.f);
            gl.glOrthof(-scale, scale, -1.0f / aspect * scale, 1.0f / aspect * scale, 10, 600);
        } else {
            // Portrait Orientation
            float scale = 2.1f / Math.min(aspect, 1.f);
            gl.glOrthof(-scale * aspect, scale * aspect, -scale, +scale, 10, 600);
        }
        // gluLookAt is multiplied into the projection matrix, leaving the model-view free for the
        // per-mesh transforms in drawCompass.
        GLU.gluLookAt(gl, 0, 0, 30, 0, 0, 0, 0, 1, 0);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public void startCamera() {
        if (cameraHelper != null)
            cameraHelper.start();
    }

    public void stopCamera() {
        if (cameraHelper != null)
            cameraHelper.stop();
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        if (!ready)
            return;

        screenRotation = AppUtils.getScreenRotation();

        // In portrait the view is displayWidth tall and as wide as the surface, e.g. a 1080x2000
        // surface with displayWidth 1080 gives a 1080x1080 view placed at y = 920, the top of the
        // surface.
        if (surfaceView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewHeight = surfaceHeight;
            viewWidth = displayWidth;
        } else {
            viewHeight = displayWidth;
            viewWidth = surfaceWidth;
        }

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // updateTexImage must run on the thread holding the GL context, so the flag raised in
        // onFrameAvailable is consumed here.
        if (frameAvailable) {
            cameraTexture.updateTexImage();
            frameAvailable = false;
        }

        if ((cameraHelper != null) && (preferences.getBoolean("enableCamera", true))) {
            // draw camera stream

            // setup viewport
            gl.glViewport(0, surfaceHeight - viewHeight, viewWidth, viewHeight);

            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glDisable(GL10.GL_BLEND);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            gl.glDisable(GL10.GL_LIGHTING);

            gl.glColor4f(1, 1, 1, 1);

            // texture
            gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);

            // model view projection
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            int rot = 0;
            switch (screenRotation) {
                case Surface.ROTATION_0:
                    rot = 0;
                    break;

                case Surface.ROTATION_90:
                    rot = 90;
                    break;

                case Surface.ROTATION_180:
                    rot = 180;
                    break;

                case Surface.ROTATION_270:
                    rot = 270;
                    break;
            }

            // scale the geometry to preserve source aspect ratio
            float aspectSrc = cameraHelper.getPreviewSize().getWidth() / (float) cameraHelper.getPreviewSize()
                    .getHeight();
            float aspectDst = viewWidth / (float) viewHeight;

            // do not flip aspect ratio if the camera preview rotation equals to
            // the activity rotation
            if (((rot - cameraHelper.getPreviewRotation()) % 180) != 0)
                aspectSrc = 1 / aspectSrc;

            // The quad is stretched along the side where the preview is relatively longer so it
            // fills the view without distortion and the rest is cropped: a 4:3 preview in a square
            // view scales x by 1.333.
            if (aspectSrc > aspectDst)
                gl.glScalef(aspectSrc / aspectDst, 1, 0);
            else
                gl.glScalef(1, aspectDst / aspectSrc, 0);

            // Applied after the scale in code, so the rotation acts on the quad first and the
            // scale then works in screen axes.
            gl.glRotatef(rot, 0, 0, 1);

            // setup the texture matrix with the values obtained from the
            // SurfaceTexture
            gl.glMatrixMode(GL10.GL_TEXTURE);

            // The SurfaceTexture's matrix maps the quad's texture coordinates onto the current
            // camera image and can change per frame, so it is fetched every time.
            cameraTexture.getTransformMatrix(cameraTransformMatrix);
            gl.glLoadMatrixf(cameraTransformMatrix, 0);

            cameraQuadMesh.draw(gl, false);
            // The texture matrix is reset so that later textured draws do not take the camera's.
            gl.glLoadIdentity();
            gl.glDisable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }

        // Each layer sets its own viewport and matrices, so the order decides only what lies on
        // top: camera, then indicators, then axis lines, then compass.
        float aspect = setupCameraViewport(gl, viewWidth);
        drawRollAndPitch(gl, aspect);
        setupViewport(gl, viewWidth);
        drawGrid(gl);
        setupProjection(gl);
        drawCompass(gl);
    }

    /**
     * May be called on any thread; it only raises the flag under the same lock onDrawFrame holds.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        synchronized (this) {
            frameAvailable = true;
        }
    }

    /**
     * Called when the surface changed size.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        synchronized (this) {
            screenRotation = AppUtils.getScreenRotation();
            surfaceWidth = width;
            surfaceHeight = height;
        }
    }

    /**
     * Called when the surface is created or recreated.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs again whenever the GL context is recreated, so the textures and the SurfaceTexture
        // are created anew here.
        synchronized (this) {
            gl.glDisable(GL10.GL_DITHER);
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
            gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

            gl.glShadeModel(GL10.GL_SMOOTH);
            gl.glDisable(GL10.GL_LIGHTING);

            // Enables depth testing.
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_LIGHT0);

            // Set up lighting
            float ambientLight[] = {0.f, 0.f, 0.f, 0.f};
            float diffuseLight[] = {0.8f, 0.8f, 0.8f, 0.8f};
            float specularLight[] = {1.5f, 1.5f, 1.5f, 1.5f};
            float position[] = {0.0f, 0.0f, 5.0f, 1.0f};

            // initialize light
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambientLight, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, diffuseLight, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, specularLight, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, position, 0);

            // textures
            compassTextureId = AppUtils.loadTexture(surfaceView.getContext(), gl, R.raw.compass1,
                    GL10.GL_CLAMP_TO_EDGE);
            rollTextureId = AppUtils.loadTexture(surfaceView.getContext(), gl, R.raw.roll, GL10.GL_CLAMP_TO_EDGE);
            // The pitch texture repeats so that its scrolled texture coordinates wrap around.
            pitchTextureId = AppUtils.loadTexture(surfaceView.getContext(), gl, R.raw.pitch, GL10.GL_REPEAT);

            // texture for the camera preview
            int[] textures = new int[1];
            gl.glGenTextures(textures.length, textures, 0);
            cameraTextureId = textures[0];

            gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    cameraTextureId);
            gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            // Create the SurfaceTexture that will feed this textureID
            if (cameraTexture != null) cameraTexture.release();
            // Any SurfaceTexture left from an earlier surface is released before the new one
            // replaces it.
            cameraTexture = new SurfaceTexture(cameraTextureId);
            cameraTexture.setOnFrameAvailableListener(this);
            frameAvailable = false;

            // Posted to the surface view's UI thread, so it runs after this method returns.
            surfaceView.post(new SurfaceReadyTask(this));

            // Meshes are parsed off the GL thread; onDrawFrame returns early until markReady runs.
            new Thread() {
                @Override
                public void run() {
                    // initialize the compass meshes

                    initMeshes();
                }
            }.start();
        }
    }

    void updateState(final MainActivity activity) {
        synchronized (this) {
            final CompassManager orientationSensor = activity.orientationSensor;
            // The sensor's screen rotation is added to the roll so the roll disc follows the
            // display orientation.
            rollAngle = orientationSensor.roll + orientationSensor.screenRotation;
            pitchAngle = orientationSensor.pitch;
            headingAngle = orientationSensor.trueHeading;


            // viewMatrix is passed to the sensor's setAttitude and later multiplied into each
            // compass pass.
            orientationSensor.setAttitude(viewMatrix);

            currentLocation = activity.sensorService.getLocation();

            Landmark target = LandmarkRepository.getInstance().getTarget();
            // With no target the location is cleared, so drawCompass skips the landmark pointer.
            if (target == null) {
                targetLocation = null;
            } else {
                targetLocation = target.location;
            }
            overlayMode = MainActivity.viewMode;
        }
    }

    /**
     * Connects the preview only when a camera helper exists, the camera is enabled and
     * onSurfaceCreated has made the SurfaceTexture; otherwise it does nothing.
     */
    void updateCameraTexture() {
        if ((cameraHelper != null) && preferences.getBoolean("enableCamera", true) && (cameraTexture != null))
            cameraHelper.setPreviewTexture(cameraTexture);
    }

    /**
     * Locked because onDrawFrame reads displayWidth on the GL thread.
     */
    void setDisplayWidth(int width) {
        synchronized (this) {
            displayWidth = width;
        }
    }
}
