/*
 * Runs the main compass-and-map screen: a GL compass view sits in a drawer that can be dragged to
 * resize it, beside a map fragment, and sensor callbacks drive both. SensorService location
 * callbacks update the satellite and distance texts, the position marker and the accuracy circle.
 * CompassManager orientation callbacks, throttled to updateIntervalMs, turn the map camera and
 * needle and push state to CompassRenderer while compassActive is set. Once s receives the map, it
 * builds one marker per stored landmark and keeps them in landmarkMarkers keyed by id;
 * highlightLandmark marks one of them, and a line joins it to the current fix. Rendering can only
 * start after onResume has set resumed, and the public static viewMode records the idle and pick
 * states.
 */
package com.syvafen.compass;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import util.AppUtils;
import common.InfoDialogFragment;
import common.MainMenuFragment;
import common.PermissionRationaleDialog;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.syvafen.argpscm3dpro.R;
import com.syvafen.views.TextView;

import licensing.LicenseChecker;

import rating.RatingPrompt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for touches, clicks, back-stack changes, location and
 * orientation callbacks and the landmark edit dialog, so all of these run on the main thread
 * against the fields below.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements
        x0.e_2,
        View.OnTouchListener,
        View.OnClickListener,
        FragmentManager.OnBackStackChangedListener,
        SensorService.LocationListener,
        CompassManager.CompassListener,
        LandmarkEditDialog.EditDialogListener {
    /**
     * Ids passed to showDialog and switched on in onCreateDialog; onCreateDialog returns null for
     * any other id.
     */
    private static final int DIALOG_GPS_SERVICE_DISABLED = 0;
    private static final int DIALOG_INVALID_TARGET = 2;
    private static final int DIALOG_RATING = 4;

    /**
     * Because this is true, loadMapOrientation reads the stored mode, a click on the north needle
     * cycles that mode, and s skips the two h() calls in its !debugMode branch.
     */
    private static final boolean debugMode = true;
    public SharedPreferences prefs;
    public SensorService sensorService;
    public CompassManager orientationSensor;
    private View drawer;
    private View drawerHandle;
    private SurfaceViewOpenGL compassView;
    CompassRenderer compassRenderer;
    private TextView satellitesText;
    private TextView distanceText;
    private ImageView satellitesIcon;
    private ImageButton averageButton;
    private ImageButton magnetButton;
    /**
     * Written only by pickCurrentLocation, which converts the orientation pitch from degrees; for
     * example 45 degrees gives about 0.785.
     */
    public float pitchRadians;
    public x0.c_2 map;
    private LatLng cameraTarget;
    private z0.h_2 myLocationMarker;
    private z0.h_2 selectedLandmarkMarker;
    private z0.h_2 targetMarker;
    private z0.e_2 accuracyCircle;
    private z0.k_2 routePolyline;
    private RotateDrawable compassNeedle;
    /**
     * Earliest wall-clock time, in ms, at which onOrientationUpdated handles the next sample.
     */
    protected long nextUpdateTime;
    /**
     * Derived in onResume as 1000 / compassUpdateRate and truncated to int: the default rate of 30
     * gives 33 ms, and a rate of 60 gives 16 ms.
     */
    protected int updateIntervalMs;
    /**
     * Raw touch position and compass size captured on ACTION_DOWN, so that each move sets the size
     * to the start size plus the finger's offset.
     */
    int dragStartX;
    int dragStartY;
    int dragStartSize;
    /**
     * Maps a landmark id to its map marker. addOrUpdateLandmarkMarker fills it,
     * removeLandmarkMarker removes entries, and highlightLandmark looks markers up here.
     */
    private final androidx.collection.LongSparseArray<z0.h_2> landmarkMarkers = new androidx.collection.LongSparseArray<>();
    /**
     * 0, 1 or 2. toggleMapOrientation cycles it, it is stored under "mapOrientation", and
     * updateCameraFromSensor picks the camera bearing and tilt by it.
     */
    private int mapOrientationMode = 0;
    /**
     * onOrientationUpdated passes state to the renderer only while this is true;
     * startCompassRendering sets it and stopCompassRendering clears it.
     */
    boolean compassActive = false;
    /**
     * True from the end of onResume until onPause. startCompassRendering refuses to start while it
     * is false, and onPermissionsResult checks it before starting anything.
     */
    private boolean resumed = false;
    /**
     * Set when a result lacks a grant, so the next onResume shows the snackbar instead of asking
     * again; onPause clears it.
     */
    private boolean permissionDenied = false;
    /**
     * True from launch until the result arrives. It stops requestPermissions from launching a
     * second request and keeps the snackbar from showing while the system prompt is open.
     */
    private boolean permissionRequestPending = false;
    /**
     * Registered at construction because AndroidX requires launchers to be registered before the
     * activity is started; results go to onPermissionsResult.
     */
    private final androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);
    /**
     * Main-looper handler, so the delayed satellite icon reset and the licence retry run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last interference flag seen by updateMagnetButton; onBackStackChanged also reads it to
     * restore the magnet button.
     */
    boolean showMagnet = false;

    static {
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Clearing compassActive first stops onOrientationUpdated from pushing state to the renderer
     * before the camera is paused.
     */
    private void stopCompassRendering() {
        compassActive = false;
        compassRenderer.pauseCamera();
    }

    /**
     * Rendering needs the activity resumed, no pick mode (1), and the list holder not passing
     * isVisible(). compassActive gates renderer updates in onOrientationUpdated.
     */
    private void startCompassRendering() {
        if (!resumed) {
            return;
        }
        if (viewMode == 1) {
            return;
        }
        Fragment frag = findCompassFragment();
        if (frag != null && frag.isVisible()) {
            return;
        }
        compassRenderer.updateCameraTexture();
        compassActive = true;
    }

    /**
     * Installed through map.l while in pick mode, so the target marker is moved to the camera
     * position's d value.
     */
    private void updateTargetMarker() {
        CameraPosition cameraPosition = map.f();
        targetMarker.g(cameraPosition.d);
    }

    /**
     * A permission missing from the result map counts as denied. Location needs both coarse and
     * fine. For example, camera granted with fine denied starts rendering, when resumed, but not
     * location updates, and leaves permissionDenied true. Pending is cleared last so that a later
     * request can launch.
     */
    private void onPermissionsResult(Map<String, Boolean> results) {
        Boolean cameraGranted = results.get(Manifest.permission.CAMERA);
        Boolean locationCoarseGranted = results.get(Manifest.permission.ACCESS_COARSE_LOCATION);
        Boolean locationFineGranted = results.get(Manifest.permission.ACCESS_FINE_LOCATION);

        if (cameraGranted != null && cameraGranted) {
            if (resumed) {
                startCompassRendering();
            }
        } else {
            permissionDenied = true;
        }
        if (locationCoarseGranted != null && locationCoarseGranted && locationFineGranted != null && locationFineGranted) {
            if (resumed) {
                sensorService.startLocationUpdatesManuallyOnly();
            }
        } else {
            permissionDenied = true;
        }
        permissionRequestPending = false;
    }

    private void onCameraZoomOutClicked(View v) {
        compassRenderer.stopCamera();
    }

    /**
     * Shown only when no request is open. The action button opens the map panel through
     * onShowMapClicked.
     */
    private void showPermissionsSnackbar() {
        if (permissionRequestPending) {
            return;
        }
        View layout = findViewById(R.id.RelativeLayout1);
        Snackbar.make(layout, R.string.hint_missing_permissions_all, Snackbar.LENGTH_LONG)
                .setAction(R.string.hint_missing_permissions_show_help, this::onShowMapClicked).show();
    }

    /**
     * Has the layout-change listener signature; the old and new bounds are ignored. After each
     * layout it excludes the drawer's whole local area, from (0,0) to its size, from system
     * gestures so a drag on it reaches onTouch. onCreate registers it only on API 29 and above,
     * where setSystemGestureExclusionRects exists.
     */
    private static void setGestureExclusion(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Rect viewBounds = new Rect(
                0,
                0,
                v.getWidth(),
                v.getHeight()
        );
        List<Rect> exclusionZones = Collections.singletonList(viewBounds);
        v.setSystemGestureExclusionRects(exclusionZones);
    }

    /**
     * When a fragment result with key "request_permissions_now" arrives while this activity is at
     * least started, onFragmentResult launches the permission request.
     */
    private void showPermissionRationale() {
        getSupportFragmentManager().setFragmentResultListener("request_permissions_now", this, this::onFragmentResult);
        new PermissionRationaleDialog().show(getSupportFragmentManager(), "");
    }

    /**
     * Gives the renderer the compass container's extent along the axis the drawer resizes: its
     * width in landscape, its height in portrait.
     */
    private void onDrawerLayoutChanged(View v, int left, int top, int right, int bottom, int oldleft, int oldtop, int oldright, int oldbottom) {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int width = right - left;
            compassRenderer.setDisplayWidth(width);
        } else {
            int height = bottom - top;
            compassRenderer.setDisplayWidth(height);
        }
    }

    /**
     * Cycles 0 to 1 to 2 and back to 0, and saves the value at once; loadMapOrientation reads it
     * back on the next onResume.
     */
    private void toggleMapOrientation(View view) {
        mapOrientationMode = (mapOrientationMode + 1) % 3;
        prefs.edit().putInt("mapOrientation", mapOrientationMode).apply();
    }

    private void onShowMapClicked(View view) {
        showMapFragment();
    }

    private void onCameraZoomInClicked(View view) {
        compassRenderer.startCamera();
    }

    /**
     * Opens the system location source settings from the "GPS disabled" dialog.
     */
    private void openLocationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void noOpDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Suppresses later prompts and thanks the user before opening the store listing. If
     * startActivity throws, for example because no app handles the market URI, the exception is
     * dropped and the prompt stays suppressed.
     */
    private void onRatingConfirmed(DialogInterface dialog, int which) {
        RatingPrompt prompt = new RatingPrompt(prefs);
        prompt.suppressPrompt();
        Toast.makeText(this, getString(R.string.rating_thank_you), Toast.LENGTH_LONG).show();
        try {
            startActivity(storeIntent);
        } catch (Exception ignored) {
        }
    }

    private void onRatingDeferred(DialogInterface dialog, int which) {
        RatingPrompt prompt = new RatingPrompt(prefs);
        prompt.suppressPrompt();
    }

    private void onRatingDeclined(DialogInterface dialog, int which) {
        RatingPrompt prompt = new RatingPrompt(prefs);
        prompt.declinePrompt();
    }

    private void onRatingCancelled(DialogInterface dialog) {
        RatingPrompt prompt = new RatingPrompt(prefs);
        prompt.declinePrompt();
    }

    /**
     * Posted 500 ms after each location update to swap the flashing icon back to the normal one.
     */
    private void showSatelliteIcon() {
        satellitesIcon.setImageResource(R.drawable.ic_satellites);
    }

    private static void noOp() {
    }

    /**
     * Any camera move not started by the app's own animation ends location following and drops the
     * captured target. updateCameraFromSensor then returns early until captureCameraTarget runs
     * again.
     */
    private void onCameraMoveStarted(int reason) {
        if (reason != x0.c_2.REASON_DEVELOPER_ANIMATION) {
            cameraTargetSet = false;
            followingLocation = false;
        }
    }

    /**
     * Records the camera position's d value once. Later calls do nothing until onCameraMoveStarted
     * or centerOnLandmark clears cameraTargetSet.
     */
    private void captureCameraTarget() {
        if (!cameraTargetSet) {
            cameraTarget = map.f().d;
            cameraTargetSet = true;
        }
    }

    /**
     * Refused in pick mode (viewMode 1). Builds a GPS-provider Location with latitude from
     * latLng.d and longitude from latLng.e, gives it a fresh id and opens the edit dialog, tagged
     * with its class name.
     */
    private void showAddLandmarkDialog(LatLng latLng) {
        if (viewMode == 1) {
            return;
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng.d);
        location.setLongitude(latLng.e);
        androidx.fragment.app.DialogFragment fragment = LandmarkEditDialog.newInstance(new Landmark(AppUtils.generateId(), location));
        fragment.show(getSupportFragmentManager(), fragment.getClass().getName());
    }

    /**
     * Markers whose b() is not a Long id return true with no change. A landmark marker toggles the
     * selection: clicking the already selected one stores -1, and highlightLandmark(-1) finds no
     * marker, so it only un-highlights; any other one becomes selected. The list is refreshed only
     * when visible.
     */
    private boolean onLandmarkMarkerClicked(z0.h_2 marker) {
        Long landmarkId = (Long) marker.b();
        if (landmarkId == null) {
            return true;
        }

        Landmark selected = LandmarkRepository.from(this).getSelected();
        if (selected != null && (selected.id == landmarkId)) {
            LandmarkRepository.from(this).setSelectedId(-1L);
            highlightLandmark(-1L);
        } else {
            LandmarkRepository.from(this).setSelectedId(landmarkId);
            highlightLandmark(landmarkId);
        }

        CompassFragment frag = findCompassFragment();
        if (frag != null && frag.isVisible()) {
            frag.refreshList();
        }
        return false;
    }

    private void showInfoDialog(View view) {
        InfoDialogFragment hintDialog = new InfoDialogFragment();
        hintDialog.show(getSupportFragmentManager(), "");
    }

    private void onFragmentResult(String key, Bundle bundle) {
        requestPermissions();
    }

    /**
     * Asks for camera, coarse and fine location in one request; a second call before the result
     * arrives does nothing.
     */
    private void requestPermissions() {
        if (permissionRequestPending) {
            return;
        }
        permissionRequestPending = true;
        permissionLauncher.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap and hands that bitmap
     * to z0.b_2.a. AppCompatResources is used so vector resources load too. Each call draws a new
     * bitmap, so every highlight change draws two.
     */
    private z0.a_2 createLandmarkIcon(int resId) {
        Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return z0.b_2.a(bitmap);
    }

    /**
     * Reuses the panel found by its class-name tag, so an added instance is not duplicated.
     */
    public void showMapFragment() {
        MapPanelFragment frag = (MapPanelFragment) getSupportFragmentManager().findFragmentByTag(MapPanelFragment.class.getName());
        replaceMapPanel(frag == null ? new MapPanelFragment() : frag);
    }

    /**
     * Sets the same container layout as setDrawerPanelLayout(true), then shows the drawer and
     * restores the saved drawer size. That size replaces the WRAP_CONTENT just written for the
     * compass.
     */
    void applyMapLayout() {
        ViewGroup.MarginLayoutParams mapParams = (ConstraintLayout.LayoutParams) findViewById(R.id.fragmentContainerMap)
                .getLayoutParams();
        ConstraintLayout.LayoutParams compassParams = (ConstraintLayout.LayoutParams) findViewById(R.id.fragmentContainerCompass)
                .getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            compassParams.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
            compassParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            compassParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            compassParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mapParams.height = 0;
        }
        findViewById(R.id.fragmentContainerMap).setLayoutParams(mapParams);
        findViewById(R.id.fragmentContainerCompass).setLayoutParams(compassParams);
        drawer.setVisibility(View.VISIBLE);
        restoreDrawerPosition();
    }

    /**
     * Reads the layout parameter, not the measured size, so it returns the last value written by
     * setDrawerPosition or a layout method: the width in landscape, the height in portrait.
     */
    int getCompassSize() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return drawerHandle.getLayoutParams().width;
        }
        return drawerHandle.getLayoutParams().height;
    }

    /**
     * Pops the whole back stack first, so at most one panel entry exists. It then replaces the
     * compass container's content under the class-name tag that findCompassFragment searches for,
     * and pushes an entry that Back pops.
     */
    void replaceCompassPanel(Fragment fragment) {
        // Nothing happens when the fragment already passes isVisible().
        if (!fragment.isVisible()) {
            FragmentManager manager = getSupportFragmentManager();
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            manager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_left)
                    .replace(R.id.fragmentContainerCompass, fragment, fragment.getClass().getName())
                    .addToBackStack(fragment.getClass().getName()).commit();
        }
    }

    CompassFragment findCompassFragment() {
        return (CompassFragment) getSupportFragmentManager().findFragmentByTag(CompassFragment.class.getName());
    }

    /**
     * Pops the back stack first, as replaceCompassPanel does. The map fragment is kept alive
     * behind the overlay, so its map and markers survive, and popping the entry reverses the hide
     * and the add.
     */
    void replaceMapPanel(Fragment fragment) {
        if (!fragment.isVisible()) {
            FragmentManager manager = getSupportFragmentManager();
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            x0.g_2 mapFragment = (x0.g_2) manager.findFragmentByTag(x0.g_2.class.getName());
            // The map fragment is passed to hide() and the overlay is added with add(), not a replace,
            // into the map container.
            manager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_left)
                    .hide(mapFragment)
                    .add(R.id.fragmentContainerMap, fragment, fragment.getClass().getName())
                    .addToBackStack(fragment.getClass().getName()).commit();
        }
    }

    /**
     * With wrapCompass, the compass wraps its content and drops its constraint to the map. Without
     * it, the compass gets size 0 and is constrained to the map's edge, and in portrait the map
     * wraps its content. The drawer is hidden in both cases.
     */
    void setDrawerPanelLayout(boolean wrapCompass) {
        ViewGroup.MarginLayoutParams mapParams = (ConstraintLayout.LayoutParams) findViewById(R.id.fragmentContainerMap)
                .getLayoutParams();
        ConstraintLayout.LayoutParams compassParams = (ConstraintLayout.LayoutParams) findViewById(R.id.fragmentContainerCompass)
                .getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (wrapCompass) {
                compassParams.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
                compassParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                compassParams.rightToLeft = R.id.fragmentContainerMap;
                compassParams.width = 0;
            }
        } else if (wrapCompass) {
            compassParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            compassParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mapParams.height = 0;
        } else {
            compassParams.bottomToTop = R.id.fragmentContainerMap;
            compassParams.height = 0;
            mapParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        findViewById(R.id.fragmentContainerMap).setLayoutParams(mapParams);
        findViewById(R.id.fragmentContainerCompass).setLayoutParams(compassParams);
        drawer.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the landmark list panel, reusing an existing CompassFragment.
     */
    public void showLandmarkList() {
        CompassFragment frag = findCompassFragment();
        replaceCompassPanel(frag == null ? new CompassFragment() : frag);
    }

    /**
     * Reuses a menu found by tag. It clears the back stack before showing the menu through its own
     * show call, and does nothing while the menu is visible.
     */
    void showMainMenu() {
        MainMenuFragment menu = (MainMenuFragment) getSupportFragmentManager().findFragmentByTag(MainMenuFragment.class.getName());
        if (menu == null) {
            menu = new MainMenuFragment();
        }
        if (!menu.isVisible()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            menu.show(getSupportFragmentManager(), MainMenuFragment.class.getName());
        }
    }

    /**
     * Does the same as showLandmarkList.
     */
    public void showCompassPanel() {
        CompassFragment frag = findCompassFragment();
        replaceCompassPanel(frag == null ? new CompassFragment() : frag);
    }

    /**
     * storeIntent is null until onCreate builds it, so nothing is shown before then.
     */
    public void checkRatingPrompt() {
        if (storeIntent != null && new RatingPrompt(prefs).shouldPrompt()) {
            showDialog(DIALOG_RATING);
        }
    }

    /**
     * Runs on every handled orientation sample, but writes the button's visibility only when the
     * flag changes.
     */
    public void updateMagnetButton() {
        boolean interference = orientationSensor.fieldWarning;
        // Acts only when the interference flag changes. The button stays hidden while the list
        // holder passes isVisible().
        if (showMagnet != interference) {
            showMagnet = interference;
            Fragment frag = findCompassFragment();
            magnetButton.setVisibility(showMagnet && (frag == null || !frag.isVisible()) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Does nothing without a map. Clearing selectedLandmarkMarker when it is the removed marker
     * keeps highlightLandmark and refreshTargetMarker from using it; refreshTargetMarker then
     * drops the line to it.
     */
    void removeLandmarkMarker(long id) {
        if (map == null) return;
        z0.h_2 marker = landmarkMarkers.get(id);
        if (marker != null) {
            if (selectedLandmarkMarker == marker) {
                selectedLandmarkMarker = null;
            }
            marker.d();
            landmarkMarkers.remove(id);
        }
        refreshTargetMarker();
    }

    @Override
    public void onFieldSamplingDone() {
    }

    /**
     * Treats the map as shown only while its fragment is added and not hidden; then the map
     * buttons appear. The layout depends on the mode: pick mode wraps the compass without the
     * drawer, any other mode applies the full map layout. While an overlay hides the map, the
     * buttons are hidden and the compass stretches to the map's edge.
     */
    void updateCompassOverlay() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(x0.g_2.class.getName());
        if (frag != null && frag.isAdded() && !frag.isHidden()) {
            findViewById(R.id.compass_north).setVisibility(View.VISIBLE);
            findViewById(R.id.button_center_location).setVisibility(View.VISIBLE);
            findViewById(R.id.button_center_landmark).setVisibility(View.VISIBLE);
            findViewById(R.id.button_mapmode).setVisibility(View.VISIBLE);
            findViewById(R.id.button_average).setVisibility(View.VISIBLE);
            if (viewMode != 1) {
                applyMapLayout();
            } else {
                setDrawerPanelLayout(true);
            }
        } else {
            findViewById(R.id.compass_north).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_center_location).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_center_landmark).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_mapmode).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_average).setVisibility(View.INVISIBLE);
            setDrawerPanelLayout(false);
        }
    }

    /**
     * Only moves the camera; the repository selection is unchanged. An unknown id gives null,
     * which centerOnLandmark ignores.
     */
    void selectLandmarkById(long id) {
        Landmark lm = LandmarkRepository.selection().findById(id);
        centerOnLandmark(lm);
    }

    /**
     * Clears following and the captured target before moving, so updateCameraFromSensor returns
     * early instead of pulling the camera back. The new camera position keeps the current e, f and
     * g values and changes only its target. A null landmark does nothing.
     */
    void centerOnLandmark(Landmark lm) {
        if (lm != null) {
            followingLocation = false;
            cameraTargetSet = false;
            if (map != null) {
                map.d(x0.b_2.a(new CameraPosition(
                        new LatLng(lm.location.getLatitude(), lm.location.getLongitude()),
                        map.f().e, map.f().f, map.f().g
                )));
            }
        }
    }

    /**
     * Adds the marker or moves an existing one, then highlights it; the repository selection is
     * not changed here.
     */
    @Override
    public void onLandmarkSaved(Landmark lm) {
        addOrUpdateLandmarkMarker(lm.id, lm.location.getLatitude(), lm.location.getLongitude());
        highlightLandmark(lm.id);

        CompassFragment frag = findCompassFragment();
        if (frag != null && frag.isVisible()) {
            frag.refreshList();
        }
    }

    /**
     * Needs the map. The position marker starts at the fix, or hidden at (0,0) when there is none,
     * and the accuracy circle uses the fix's accuracy or 0. Landmark rows supply the id from
     * column 0 and the position from columns 3 and 4; try-with-resources closes the cursor.
     * Markers are built before highlightLandmark looks them up, and the target marker starts
     * hidden.
     */
    void setupMapOverlays() {
        if (map == null) return;
        map.e();

        LatLng gpsLatLong = sensorService.getLatLng();
        Location location = sensorService.getLocation();
        myLocationMarker = map.b(
                new z0.i_2().C(gpsLatLong != null ? gpsLatLong : new LatLng(0, 0)).D(gpsLatLong != null)
                        .n(true)
                        .y(z0.b_2.b(R.drawable.ic_position))
                        .E(0.99f)
                        .m(0.5f, 0.5f));
        accuracyCircle = map.a(
                new z0.f_2()
                        .m(myLocationMarker.a())
                        .z(myLocationMarker.c())
                        .x(location != null ? location.getAccuracy() : 0.0)
                        .n(0x408080ff).A(0.01f).y(0));

        try (Cursor lm = LandmarkRepository.from(this).queryAll()) {
            while (lm.moveToNext()) {
                addOrUpdateLandmarkMarker(lm.getLong(0), lm.getDouble(3), lm.getDouble(4));
                if (LandmarkRepository.selection().getSelected() != null && lm.getLong(0) == LandmarkRepository.selection().getSelected().id) {
                    // highlight current target
                    highlightLandmark(lm.getLong(0));
                }
            }
        }

        targetMarker = map.b(
                new z0.i_2().C(new LatLng(0, 0))
                        .y(z0.b_2.b(R.drawable.ic_target))
                        .E(1.0f)
                        .m(0.5f, 0.5f)
                        .D(false));

        refreshTargetMarker();
    }

    @Override
    public void onBackStackChanged() {
        // With getBackStackEntryCount() at 0, the map layout and the menu button are shown, and the
        // magnet button while the field warning stands; otherwise they are hidden.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            applyMapLayout();
            findViewById(R.id.button_main_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.button_magnet).setVisibility(showMagnet ? View.VISIBLE : View.INVISIBLE);
        } else {
            findViewById(R.id.button_main_menu).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_magnet).setVisibility(View.INVISIBLE);

            Fragment frag = findCompassFragment();
            // While the list holder passes isAdded(), the drawer is re-clamped to the current size and
            // rendering stops.
            if (frag != null && frag.isAdded()) {
                setDrawerPosition(getCompassSize(), true);
                stopCompassRendering();
            } else {
                startCompassRendering();
            }
        }
        // Runs in both branches, so the map buttons and the container layout follow whether an
        // overlay now hides the map.
        updateCompassOverlay();
    }

    /**
     * The old highlight goes back to the inactive icon and 0.2, matching new markers, and the new
     * one gets the active icon and 0.25. An id with no marker, such as -1, leaves nothing
     * highlighted. The line is redrawn at the end.
     */
    void highlightLandmark(long id) {
        if (map == null) return;

        if (selectedLandmarkMarker != null) {
            selectedLandmarkMarker.f(createLandmarkIcon(R.drawable.ic_landmark_inactive_shadowed));
            selectedLandmarkMarker.k(0.2f);
        }

        selectedLandmarkMarker = landmarkMarkers.get(id);
        if (selectedLandmarkMarker != null) {
            selectedLandmarkMarker.f(createLandmarkIcon(R.drawable.ic_landmark_active_shadowed));
            selectedLandmarkMarker.k(0.25f);
        }

        refreshTargetMarker();
    }

    @Override
    public void onStatusChanged() {
    }

    @Override
    public void onEditCancelled() {
    }

    /**
     * Asks the licence server; a refusal shows LicenseCheckFailedDialog, whose dismissal retries. An
     * answer to a destroyed activity is dropped: its successor asks again when it is created.
     */
    void checkLicense() {
        new LicenseChecker().checkAccess(reason -> {
            if (!isDestroyed()) LicenseCheckFailedDialog.showLicenseFailed(getSupportFragmentManager(), reason);
        });
    }

    /** Asks again once the dismissed dialog has been removed, so a refusal shows a new one. */
    public void retryLicenseCheck() {
        handler.post(this::checkLicense);
    }

    /**
     * Removes the previous line every time, so at most one exists. A new one is drawn only when a
     * marker is highlighted and a fix exists, from the fix to the highlighted marker's position.
     */
    void refreshTargetMarker() {
        if (map == null) return;

        if (routePolyline != null) {
            routePolyline.a();
        }
        Location location = sensorService.getLocation();
        if (selectedLandmarkMarker != null && location != null) {
            routePolyline = map.c(
                    new z0.l_2()
                            .o(true)
                            .n(0xff00ff00)
                            .A(4.0f)
                            .B(0.1f)
                            .m(new LatLng(location.getLatitude(), location.getLongitude()))
                            .m(selectedLandmarkMarker.a())
            );
        }
    }

    /**
     * The distance comes from Location.distanceTo in metres and is formatted with the unit
     * preference. Any exception shows "---", and no selection shows "---". With a selection but no
     * fix, the old text stays.
     */
    @Override
    public void onLocationUpdated(SensorService service) {
        satellitesText.setText("" + SensorService.satelliteCount);
        satellitesIcon.setImageResource(R.drawable.ic_satellites_flash);

        Landmark selected = LandmarkRepository.selection().getSelected();
        if (selected != null) {
            try {
                if (service.getLocation() != null) {
                    distanceText.setText(AppUtils.formatDistance(service.getLocation().distanceTo(selected.location), AppUtils.getUnitPreference(prefs)));
                }
            } catch (Exception e) {
                distanceText.setText("---");
            }
        } else {
            distanceText.setText("---");
        }

        handler.postDelayed(this::showSatelliteIcon, 500);

        refreshLocationMarkers();
    }

    /**
     * Does nothing without a map. For example, a fix stamped 3 s ago gets 1.0 and alpha 0x40,
     * while one 15 s old gets 0.5 and alpha 0x20. Without a fix, the marker and circle are hidden.
     */
    public void refreshLocationMarkers() {
        if (map == null) return;

        if (sensorService.getLatLng() != null) {
            myLocationMarker.g(sensorService.getLatLng());
            accuracyCircle.a(sensorService.getLatLng());

            myLocationMarker.j(true);
            accuracyCircle.d(true);
            accuracyCircle.c(sensorService.getLocation().getAccuracy());

            // a fix older than 10 seconds is drawn faded
            if (sensorService.getLocation().getTime() > (System.currentTimeMillis() - 10000)) {
                myLocationMarker.e(1.0f);
                accuracyCircle.b(0x408080ff);
            } else {
                myLocationMarker.e(0.5f);
                accuracyCircle.b(0x208080ff);

            }
        } else {
            myLocationMarker.j(false);
            accuracyCircle.d(false);
        }
        refreshTargetMarker();
    }

    /**
     * The satellite count is a static on SensorService, read here and in onLocationUpdated.
     */
    @Override
    public void onSatellitesUpdated(SensorService service) {
        satellitesText.setText("" + SensorService.satelliteCount);
    }

    /**
     * Does nothing without a map. A new marker gets the inactive icon and 0.2, and is tagged with
     * the id and stored under it. An existing marker is only moved, keeping its icon and
     * highlight.
     */
    void addOrUpdateLandmarkMarker(long lmkId, double lat, double lng) {
        if (map == null) return;

        LatLng latLng = new LatLng(lat, lng);
        z0.h_2 marker = landmarkMarkers.get(lmkId);
        if (marker == null) {
            marker = map.b(new z0.i_2()
                    .C(latLng)
                    .n(true)
                    .y(createLandmarkIcon(R.drawable.ic_landmark_inactive_shadowed))
                    .E(0.2f)
                    .m(0.5f, 0.5f));

            marker.i(lmkId);
            landmarkMarkers.put(lmkId, marker);
        } else {
            marker.g(latLng);
        }
    }

    /**
     * Returns early until a camera target has been captured. The target is the fix while
     * following, else the captured target. In mode 2, pitch -30 gives a tilt of 60, pitch 10 gives
     * 100, clamped to 90, and pitch -100 gives -10, clamped to 0. A bearing of 90 sets the needle
     * level to (270 / 360) * 10000 = 7500, and a bearing of 0 sets 10000.
     */
    public void updateCameraFromSensor() {
        if (map == null) return;
        if (!cameraTargetSet) return;

        CameraPosition cameraPosition = map.f();
        LatLng target;
        if (followingLocation && sensorService.getLatLng() != null) {
            target = sensorService.getLatLng();
        } else if (cameraTargetSet) {
            target = cameraTarget;
        } else {
            target = cameraPosition.d;
        }
        // mode 0: north up, mode 1: heading up, mode 2: heading up and tilted by the device pitch
        float azimuthDegrees;
        if (mapOrientationMode == 0) {
            azimuthDegrees = 0.0f;
        } else {
            azimuthDegrees = orientationSensor.trueHeading;
        }
        float pitch;
        if (mapOrientationMode != 2) {
            pitch = 0.0f;
        } else {
            pitch = orientationSensor.pitch + 90.0f;
        }

        if (pitch > 90) {
            pitch = 90;
        }
        if (pitch < 0) {
            pitch = 0;
        }
        myLocationMarker.h(orientationSensor.trueHeading);
        CameraPosition newCamPosition = new CameraPosition(
                target,
                cameraPosition.e,
                pitch,
                azimuthDegrees
        );
        map.i(x0.b_2.a(newCamPosition));

        compassNeedle.setLevel((int) ((360 - azimuthDegrees) / 360 * 10000));

        if (targetMarker.c()) {
            targetMarker.g(target);
        }
    }

    /**
     * While debugMode is true, a mode that was never stored defaults to 2, heading up with tilt.
     */
    void loadMapOrientation() {
        if (!debugMode) {
            mapOrientationMode = 0;
        } else {
            mapOrientationMode = prefs.getInt("mapOrientation", 2);
        }
    }

    /**
     * Setting viewMode 1 makes startCompassRendering and showAddLandmarkDialog refuse. With a map,
     * the target marker is shown at the camera position's d value and kept there by the callback
     * passed to map.l, and the camera moves to the fix if one exists. clearLocationPick undoes the
     * callback, the marker and the map mode.
     */
    void enterLocationPickMode() {
        setDrawerPanelLayout(true);
        viewMode = 1;

        if (map != null) {
            targetMarker.j(true);
            targetMarker.g(
                    map.f().d);
            map.l(this::updateTargetMarker);

            Location location = sensorService.getLocation();
            if (location != null) {
                map.i(
                        x0.b_2.b(
                                new LatLng(location.getLatitude(), location.getLongitude())));
            }
            map.j(4);
        }
    }

    @Override
    public void onFieldSamplingProgress(int percent) {
    }

    /**
     * Restores the stretched compass layout and sets viewMode 2.
     */
    void exitLocationPickMode() {
        setDrawerPanelLayout(false);
        viewMode = 2;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // The map-mode button cycles the value from map.g() through 1 to 4 to 3 and back to 1,
        // saving "sat", "terrain" or "map" for s and applyStoredMapMode. Centering on the location
        // only sets followingLocation when a fix exists, and the camera follows only once a target
        // has been captured.
        switch (v.getId()) {
            case R.id.button_mapmode:
                if (map == null) break;

                switch (map.g()) {
                    case 1:
                        prefs.edit().putString("mapmode", "sat").apply();
                        map.j(4);
                        break;
                    case 4:
                        prefs.edit().putString("mapmode", "terrain").apply();
                        map.j(3);
                        break;
                    default:
                        prefs.edit().putString("mapmode", "map").apply();
                        map.j(1);
                        break;
                }
                break;
            case R.id.button_center_location:
                if (sensorService.getLocation() != null) {
                    followingLocation = true;
                }
                break;
            case R.id.button_center_landmark:
                centerOnLandmark(LandmarkRepository.selection().getSelected());
                break;
            case R.id.button_main_menu:
                showMainMenu();
                break;
            case R.id.button_average:
                setAverageMode(!sensorService.averaging);
                break;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        // prefs is assigned before super.onCreate, so ActivityPreferences is ready before the
        // fragments restored there are recreated.
        ActivityPreferences.init(prefs = PreferenceManager.getDefaultSharedPreferences(this));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // CompassManager is added as a SensorService listener here; the activity adds itself to
        // both in onResume.
        sensorService = new SensorService(this);
        orientationSensor = new CompassManager(this);
        sensorService.addListener(orientationSensor);
        // Built once from the package name; checkRatingPrompt and onRatingConfirmed depend on it
        // being non-null.
        storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        checkLicense();
        // Only on the first run: a landmark is added from the "lat" and "lon" referral values. If
        // either is missing or fails to parse, the exception is dropped and no landmark is added.
        if (prefs.getBoolean("firstRun", true)) {
            prefs.edit().putBoolean("firstRun", false).apply();

            SharedPreferences referralParamsPrefs = getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
            try {
                Location referralLocation = new Location(LocationManager.GPS_PROVIDER);
                referralLocation.setLatitude(AppUtils.parseCoordinate(referralParamsPrefs.getString("lat", "")));
                referralLocation.setLongitude(AppUtils.parseCoordinate(referralParamsPrefs.getString("lon", "")));
                LandmarkRepository.from(this).add(new Landmark(AppUtils.generateId(), referralLocation));
            } catch (Exception ignored) {
            }
        }

        viewMode = 0;
        drawerHandle = findViewById(R.id.fragmentContainerCompass);
        drawerHandle.addOnLayoutChangeListener(this::onDrawerLayoutChanged);
        drawer = findViewById(R.id.drawer);
        drawer.setOnTouchListener(this);
        compassView = findViewById(R.id.compass);
        compassView.setOnTouchListener(this);
        compassRenderer = new CompassRenderer(compassView);
        compassView.setRenderer(compassRenderer);
        compassView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        satellitesText = findViewById(R.id.text_satellites);
        distanceText = findViewById(R.id.text_distance);
        satellitesIcon = findViewById(R.id.ic_satellites);
        satellitesText.setText("0");

        findViewById(R.id.button_center_location).setOnClickListener(this);
        findViewById(R.id.button_center_landmark).setOnClickListener(this);
        findViewById(R.id.button_mapmode).setOnClickListener(this);
        findViewById(R.id.button_main_menu).setOnClickListener(this);
        findViewById(R.id.button_average).setOnClickListener(this);
        ImageView compassNeedleImg = findViewById(R.id.compass_north);
        // The cast requires the needle image in the layout to be a RotateDrawable;
        // updateCameraFromSensor turns it through its level.
        compassNeedle = (RotateDrawable) compassNeedleImg.getDrawable();
        if (debugMode) {
            findViewById(R.id.compass_north).setOnClickListener(this::toggleMapOrientation);
        }
        averageButton = findViewById(R.id.button_average);
        // Makes the button match the averaging state that SensorService starts with.
        setAverageMode(sensorService.averaging);
        magnetButton = findViewById(R.id.button_magnet);
        magnetButton.setOnClickListener(this::showInfoDialog);

        findViewById(R.id.camera_zoom_in).setOnClickListener(this::onCameraZoomInClicked);
        findViewById(R.id.camera_zoom_out).setOnClickListener(this::onCameraZoomOutClicked);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation, the map fragment restored under its class-name tag is reused instead
        // of a second one being added; U1(this) runs in both cases.
        x0.g_2 mapFragment = (x0.g_2) fragmentManager.findFragmentByTag(x0.g_2.class.getName());
        if (mapFragment == null) {
            mapFragment = new x0.g_2();
            fragmentManager.beginTransaction().replace(R.id.fragmentContainerMap, mapFragment, x0.g_2.class.getName()).commit();
        }
        mapFragment.U1(this);
        fragmentManager.addOnBackStackChangedListener(this);

        // The gesture-exclusion listener is only added from API 29, where the exclusion call
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.findViewById(R.id.drawer).addOnLayoutChangeListener(MainActivity::setGestureExclusion);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The GPS dialog cannot be cancelled, so the user must pick a button. For the rating
        // dialog, "yes" and "no" both call suppressPrompt, while "later" and cancelling call
        // declinePrompt.
        switch (id) {
            case DIALOG_GPS_SERVICE_DISABLED:
                return new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.AppThemeDialog))
                        .setMessage(R.string.ask_gps_settings)
                        .setIcon(R.drawable.ic_help)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, this::openLocationSettings)
                        .setNegativeButton(android.R.string.no, MainActivity::cancelDialog)
                        .create();

            case DIALOG_INVALID_TARGET:
                return new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.AppThemeDialog))
                        .setMessage(R.string.measure_height_no_location)
                        .setPositiveButton(android.R.string.yes, MainActivity::noOpDialogClick)
                        .create();

            case DIALOG_RATING:
                return new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.AppThemeDialog))
                        .setMessage(R.string.rating_question)
                        .setPositiveButton(R.string.rating_question_yes, this::onRatingConfirmed)
                        .setNegativeButton(R.string.rating_question_no, this::onRatingDeferred)
                        .setNeutralButton(R.string.rating_question_later, this::onRatingDeclined)
                        .setOnCancelListener(this::onRatingCancelled)
                        .create();
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls close(this) on the repository after super.onDestroy.
        LandmarkRepository.from(this).close(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the main menu, and the event is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMainMenu();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LandmarkRepository.from(this).removeListener(this);

        // resumed is cleared before rendering stops, so no callback can restart it. Sensors are
        // stopped before the listeners are removed.
        resumed = false;
        stopCompassRendering();
        orientationSensor.stop();
        sensorService.stop();
        sensorService.removeListener(this);
        orientationSensor.removeListener(this);

        if (map != null) {
            // The camera position's e value is stored as an int under "mapzoomlevel"; s reads it
            // back with a default of 8.
            prefs.edit().putInt("mapzoomlevel", (int) map.f().e).apply();
        }
        // A denial that arrives while paused, before the next onResume, still produces the
        // snackbar. After another pause the flag is clear, and the request is made again.
        permissionDenied = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationSensor.addListener(this);
        sensorService.addListener(this);

        if (!sensorService.isRunning()) {
            sensorService.startLocationUpdatesManuallyOnly();
        }

        // The permission flow runs only on API 23 and above, and only if any of the three
        // permissions is missing. Rationale takes priority, then the snackbar after a denial, then
        // a new request.
        if ((androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                showPermissionRationale();
            } else if (permissionDenied) {
                showPermissionsSnackbar();
            } else {
                requestPermissions();
            }
        }
        // Set after the permission handling, and before restoreDrawerPosition, so that the call to
        // setDrawerPosition can start rendering.
        resumed = true;
        AppUtils.initStorage(this);
        AppUtils.initLogging(this);
        findViewById(R.id.compass).setKeepScreenOn(prefs.getBoolean("keepScreenOn", false));
        updateIntervalMs = (int) (1000.0f / prefs.getFloat("compassUpdateRate", 30.0f));
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the settings dialog is shown instead of the rating prompt, so the two
        // never appear in the same resume.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showDialog(DIALOG_GPS_SERVICE_DISABLED);
        } else {
            checkRatingPrompt();
        }
        orientationSensor.start();
        orientationSensor.setScreenRotation(AppUtils.getScreenRotation());
        loadMapOrientation();
        updateCompassOverlay();
        restoreDrawerPosition();
        if (prefs.getBoolean("enableCameraZoom", true)) {
            findViewById(R.id.camera_zoom_in).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_zoom_out).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.camera_zoom_in).setVisibility(View.INVISIBLE);
            findViewById(R.id.camera_zoom_out).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Dragging the drawer sets the size to the start size plus the raw finger offset. For
        // example, a start size of 400 with the finger going from 500 to 560 gives 460, before
        // clamping. Returning false leaves the event to other handlers, and releasing saves the
        // size.
        if (v.getId() == R.id.drawer) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    dragStartX = (int) event.getRawX();
                    dragStartY = (int) event.getRawY();
                    dragStartSize = getCompassSize();
                }
                case MotionEvent.ACTION_MOVE -> {
                    int orientation = getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        int rawX = (int) event.getRawX();
                        setDrawerPosition(dragStartSize - dragStartX + rawX, true);
                    } else {
                        int rawY = (int) event.getRawY();
                        setDrawerPosition(dragStartSize - dragStartY + rawY, true);
                    }
                    compassView.requestRender();
                }
                case MotionEvent.ACTION_UP -> saveDrawerPosition();
            }
            return false;
        } else if (v.getId() == R.id.compass) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (viewMode == 0) {
                    viewMode = 4;
                } else {
                    viewMode = 0;
                }
            }
        }
        return true;
    }

    @Override
    public void onOrientationUpdated(CompassManager orientation) {
        long currentTime = System.currentTimeMillis();
        // With a 33 ms interval, a sample at 1000 is handled and sets the next time to 1033; a
        // sample at 1020 is skipped and one at 1040 is handled. The second condition also handles
        // a sample when the clock reads more than 2 s before nextUpdateTime, such as after a clock
        // change.
        if (currentTime > nextUpdateTime || currentTime < nextUpdateTime - 2000) {
            nextUpdateTime = currentTime + updateIntervalMs;
            updateMagnetButton();
            updateCameraFromSensor();
            if (compassActive) {
                compassRenderer.updateState(this);
                compassView.requestRender();
            }
        }
    }

    void pickCurrentLocation() {
        setDrawerPanelLayout(false);
        // pitchRadians is updated even without a map. The static targetLocation and viewMode 3 are
        // set only when a map exists.
        pitchRadians = (orientationSensor.pitch / 180.0f) * (float) Math.PI;
        if (map == null) {
            return;
        }

        targetLocation.setLatitude(
                map.f().d.d);
        targetLocation.setLongitude(
                map.f().d.e);

        viewMode = 3;
    }

    void clearLocationPick() {
        // viewMode returns to 0 even without a map; the map cleanup is skipped in that case.
        viewMode = 0;
        if (map == null) {
            return;
        }
        map.l(null);
        targetMarker.j(false);
        applyStoredMapMode();
    }

    void markPickIdle() {
        viewMode = 0;
    }

    @Override
    public void s(x0.c_2 map) {
        this.map = map;
        // A no-op is installed here; enterLocationPickMode swaps in updateTargetMarker, and
        // clearLocationPick passes null.
        map.l(MainActivity::noOp);
        this.map.m(this::onCameraMoveStarted);
        this.map.k(this::onLandmarkMarkerClicked);
        this.map.n(this::showAddLandmarkDialog);
        this.map.o(this::captureCameraTarget);

        setupMapOverlays();

        LatLng gpsLatLong = sensorService.getLatLng();
        if (gpsLatLong != null) {
            this.map.i(x0.b_2.a(new CameraPosition(gpsLatLong, prefs.getInt("mapzoomlevel", 8), 0, 0)));
        }

        this.map.h().b(true);
        this.map.h().c(false);
        this.map.h().g(true);
        this.map.h().f(true);
        this.map.h().a(false);

        if (viewMode == 0) {
            switch (prefs.getString("mapmode", "map")) {
                case "sat" -> this.map.j(4);
                case "terrain" -> this.map.j(3);
                default -> this.map.j(1);
            }
        } else {
            this.map.j(4);
        }

        if (!debugMode) {
            this.map.h().d(false);
            this.map.h().e(false);
        }

        updateCompassOverlay();

        if (getIntent() != null) {
            if (getIntent().getData() != null) {
                ArrayList<Landmark> lmks = AppUtils.parseLandmarks(this, getIntent().getData());
                if (lmks.size() > 0) {
                    // The data is cleared before importing, so a later s call with the same intent
                    // imports nothing again. The first parsed landmark becomes selected,
                    // highlighted and centered.
                    getIntent().setData(null);
                    for (Landmark lmk : lmks) {
                        LandmarkRepository.from(this).add(lmk);
                        addOrUpdateLandmarkMarker(lmk.id, lmk.location.getLatitude(), lmk.location.getLongitude());
                    }
                    LandmarkRepository.from(this).setSelectedId(lmks.get(0).id);
                    highlightLandmark(lmks.get(0).id);
                    centerOnLandmark(lmks.get(0));

                    CompassFragment frag = findCompassFragment();
                    if (frag != null && frag.isVisible()) {
                        frag.adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    void markMapIdle() {
        viewMode = 0;
    }

    /**
     * Reads the size for the current orientation, which defaults to half the display height in
     * both orientations. The value is not clamped because considerMainFragment is false.
     */
    void restoreDrawerPosition() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setDrawerPosition(prefs.getInt("drawerPositionLand", getWindowManager().getDefaultDisplay().getHeight() / 2), false);
        } else {
            setDrawerPosition(prefs.getInt("drawerPositionPort", getWindowManager().getDefaultDisplay().getHeight() / 2), false);
        }
    }

    /**
     * Requires a map; it is only called from clearLocationPick after that method's null check.
     */
    void applyStoredMapMode() {
        switch (prefs.getString("mapmode", "map")) {
            case "sat" -> map.j(4);
            case "terrain" -> map.j(3);
            default -> map.j(1);
        }
    }

    /**
     * Stores the size per orientation, so landscape and portrait keep separate drawer sizes.
     */
    void saveDrawerPosition() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            prefs.edit().putInt("drawerPositionLand", getCompassSize()).apply();
        } else {
            prefs.edit().putInt("drawerPositionPort", getCompassSize()).apply();
        }
    }

    void setDrawerPosition(int position, boolean considerMainFragment) {
        Fragment frag = findCompassFragment();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (considerMainFragment) {
                // Keeps the compass between a lower and an upper bound. The upper bound is the
                // view width minus the drawer width. The lower bound is width/2.5 while the list
                // holder passes isVisible(), else 0. max() is applied last, so the lower bound wins if
                // the two cross. Example: width 1000 and drawer 50 give a range of 400..950.
                position = Math.max(Math.min(position, compassView.getWidth() - drawer.getLayoutParams().width), frag != null && frag.isVisible() ? (int) (compassView.getWidth() / 2.5f) : 0);
            }
            drawerHandle.getLayoutParams().width = position;
        } else {
            if (considerMainFragment) {
                // In portrait, the lower bound is a quarter of the view height while the list is
                // visible. For example, a height of 1200 with a 60 px drawer gives a range of 300
                // to 1140.
                position = Math.max(Math.min(position, compassView.getHeight() - drawer.getLayoutParams().height), frag != null && frag.isVisible() ? compassView.getHeight() / 4 : 0);
            }
            drawerHandle.getLayoutParams().height = position;
        }
        // A result of 10 px or less, such as 8, counts as closed and stops rendering.
        if (position > 10) {
            startCompassRendering();
        } else {
            stopCompassRendering();
        }
        drawerHandle.requestLayout();
    }

    /**
     * Enabling also clears any animation, shows the button and tints it 0xff8080ff; disabling
     * tints it with R.color.icons.
     */
    public void setAverageMode(boolean enabled) {
        // Still off when turning on, so the fixes before this turn-on leave the mean.
        sensorService.restartAverageWhenOff();
        sensorService.averaging = enabled;
        if (enabled) {
            averageButton.setSelected(true);
            averageButton.clearAnimation();
            averageButton.setVisibility(View.VISIBLE);
            tintDrawable(averageButton.getDrawable(), 0xff8080ff);
        } else {
            tintDrawable(averageButton.getDrawable(), androidx.core.content.ContextCompat.getColor(this, R.color.icons));
            averageButton.setSelected(false);
        }
    }

    /**
     * Drawables that are neither kind of vector are left untinted.
     */
    public void tintDrawable(Drawable drawable, int color) {
        if (drawable instanceof androidx.vectordrawable.graphics.drawable.VectorDrawableCompat) {
            ((androidx.vectordrawable.graphics.drawable.VectorDrawableCompat) drawable).setTint(color);
        } else if (drawable instanceof VectorDrawable) {
            drawable.setTint(color);
        }
    }

    // current interaction mode of compass and map; 1 is the location pick mode
    public static int viewMode = 0;

    /**
     * Set by the center-location button when a fix exists; cleared by user camera moves and by
     * centerOnLandmark.
     */
    boolean followingLocation;

    public Intent storeIntent = null;

    /**
     * Static, and written by pickCurrentLocation from the camera position's d value.
     */
    public static Location targetLocation = new Location(LocationManager.GPS_PROVIDER);
    /**
     * True after captureCameraTarget; updateCameraFromSensor moves the camera only while it is
     * set.
     */
    private boolean cameraTargetSet;
}
