/*
 * Runs the app under Robolectric as a launcher: grants camera and location permissions, enables
 * the GPS provider, drives MainActivity through create, start, postCreate and resume, optionally
 * hands it a geo: URI and a first fix read from system properties, then drains the main looper and
 * draws the window into a PNG.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.syvafen.compass.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, as a user launches it, and writes target/screen.png.
 * -Dgeo=geo:lat,lon?q=lat,lon(name) opens it with that URI; -Dfix=lat,lon[,accuracy in metres]
 * gives the GPS a first fix.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Enabled before the activity is built, so it already is when the activity first runs.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent intent = new Intent(app, MainActivity.class);
        String geo = System.getProperty("geo", "");
        // An empty property leaves the intent without data, a plain launch.
        if (!geo.isEmpty()) intent.setData(Uri.parse(geo));
        // The map loads after the resume; a first fix that comes before it places its camera.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent)
                .create().start().postCreate(null).resume();
        String fix = System.getProperty("fix", "");
        if (!fix.isEmpty()) {
            // Appending ",3000" gives a default accuracy: "47,8" gets 3000 m, while "47,8,15"
            // keeps 15 and the extra entry is never read.
            String[] values = (fix + ",3000").split(",");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(values[0]));
            location.setLongitude(Double.parseDouble(values[1]));
            location.setAccuracy(Float.parseFloat(values[2]));
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // Handed straight to the activity's sensorService, not through the LocationManager
            // shadow.
            controller.get().sensorService.onLocationChanged(location);
        }
        MainActivity activity = controller.visible().get();
        // Idling runs posted layout and callbacks; before layout the decor view is 0 by 0 and
        // createBitmap would throw.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}
