/*
 * Static helpers for number and distance text, ids, great-circle offsets, a least-squares
 * ellipsoid fit of three-axis samples, geo: URI parsing, fragment swaps, sampling-mode screen
 * settings and GL texture upload. Two static fields are shared state: lastId across all generateId
 * calls, and appContext, which initStorage sets and getScreenRotation needs, so initStorage must
 * run first.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvafen.compass.Landmark;
import com.syvafen.compass.LandmarkRepository;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

public class AppUtils {
    public static final int UNIT_METRIC = 0;
    public static final int UNIT_IMPERIAL = 1;
    /**
     * Mean earth radius in metres; dividing a distance by it gives the angle it spans on the
     * sphere.
     */
    private static final double EARTH_RADIUS = 6371000.0;
    /** "lat,lon" with an optional "(name)", as in geo:lat,lon or geo:0,0?q=lat,lon(name). */
    private static final Pattern GEO = Pattern.compile("([-+]?[\\d.]+),\\s*([-+]?[\\d.]+)(?:\\s*\\((.*)\\))?");
    /**
     * Last id issued, shared process-wide; the atomic update gives concurrent callers distinct
     * values.
     */
    private static final AtomicLong lastId = new AtomicLong();
    private static Context appContext;

    public static String formatCoordinate(double value, Context ctx) {
        return String.format(Locale.US, "%.6f", value);
    }

    /** Decimal degrees; throws NumberFormatException for text that is no number. */
    public static double parseCoordinate(String text) {
        // Accepts a comma as decimal separator: " 8,25 " parses as 8.25.
        return Double.parseDouble(text.trim().replace(',', '.'));
    }

    public static int getUnitPreference(SharedPreferences prefs) {
        // Stored as a string; a missing key gives metric, while a non-number throws
        // NumberFormatException.
        return Integer.parseInt(prefs.getString("distanceUnit", String.valueOf(UNIT_METRIC)));
    }

    public static String formatDistance(float metres, int unit) {
        if (unit == UNIT_IMPERIAL) {
            double feet = metres / 0.3048;
            // Feet below a mile, then miles: 2000 m is 6562 ft, shown as "1.24 mi".
            return feet < 5280 ? String.format(Locale.US, "%.0f ft", feet) : String.format(Locale.US, "%.2f mi", feet / 5280);
        }
        return metres < 1000 ? String.format(Locale.US, "%.0f m", metres) : String.format(Locale.US, "%.2f km", metres / 1000);
    }

    public static String defaultLandmarkName() {
        return "Landmark " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The time in milliseconds, or one more than the last id where that is not larger. */
    public static long generateId() {
        // Where the clock has not moved past the last id, last + 1 is used, so ids always
        // increase: two calls within millisecond 1000 give 1000 and 1001.
        return lastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    /** The location reached from location along the great circle of the bearing (degrees). */
    public static Location offsetLocation(Location location, double bearing, double metres) {
        // d is the angular distance in radians; b is the bearing clockwise from north, in radians.
        double d = metres / EARTH_RADIUS, b = Math.toRadians(bearing);
        double lat1 = Math.toRadians(location.getLatitude()), lon1 = Math.toRadians(location.getLongitude());
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
        double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        // The copy keeps the input's other fields, such as provider, time and accuracy; only
        // latitude and longitude change.
        Location result = new Location(location);
        result.setLatitude(Math.toDegrees(lat2));
        // Wraps the longitude into -180..180: 190° gives (190 + 540) % 360 - 180 = -170.
        result.setLongitude((Math.toDegrees(lon2) + 540) % 360 - 180);
        return result;
    }

    /**
     * Least-squares fit of the axis-aligned ellipsoid a x² + b y² + c z² + d x + e y + f z = 1 to
     * the samples. Writes its radii and centre; false where the samples fix no ellipsoid.
     */
    public static boolean fitSphere(float[][] samples, float[] radius, float[] center) {
        // Normal equations AᵀA p = Aᵀ1 for coefficients a..f, right-hand side in column 6, summed
        // over all samples; with no samples m stays zero and the first pivot test returns false.
        double[][] m = new double[6][7];
        for (float[] s : samples) {
            double[] row = {s[0] * s[0], s[1] * s[1], s[2] * s[2], s[0], s[1], s[2]};
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 6; j++) m[i][j] += row[i] * row[j];
                m[i][6] += row[i];
            }
        }
        // Gaussian elimination with partial pivoting on the normal equations.
        for (int col = 0; col < 6; col++) {
            int pivot = col;
            for (int r = col + 1; r < 6; r++) if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) pivot = r;
            double[] t = m[col]; m[col] = m[pivot]; m[pivot] = t;
            // A pivot near zero, relative to m[0][0], means the samples do not fix all six
            // coefficients, as when every sample is one point; returning avoids dividing by it.
            if (Math.abs(m[col][col]) < 1e-12 * Math.max(1, Math.abs(m[0][0]))) return false;
            // Clears the column from every other row, above as well, so m ends diagonal and each
            // coefficient is read off directly below.
            for (int r = 0; r < 6; r++) {
                if (r == col) continue;
                double f = m[r][col] / m[col][col];
                for (int c = col; c < 7; c++) m[r][c] -= f * m[col][c];
            }
        }
        double[] p = new double[6];
        for (int i = 0; i < 6; i++) p[i] = m[i][6] / m[i][i];
        double g = 1;
        // Completing the squares gives a(x - cx)² + … = g, with cx = -d/(2a), g = 1 + Σ d²/(4a)
        // and radius √(g/a). One axis with centre 3, radius 40: a = 1/1591, d = -6/1591, g =
        // 1600/1591, so cx = 3, r = 40.
        for (int i = 0; i < 3; i++) g += p[i + 3] * p[i + 3] / (4 * p[i]);
        float[] r = new float[3], c = new float[3];
        for (int i = 0; i < 3; i++) {
            c[i] = (float) (-p[i + 3] / (2 * p[i]));
            r[i] = (float) Math.sqrt(g / p[i]);
            // Written as !(r > 0) so a NaN radius fails too, as does a negative g/a where the fit
            // is no ellipsoid.
            if (!(r[i] > 0) || Float.isInfinite(r[i]) || Float.isNaN(c[i])) return false;
        }
        // The outputs are written only after all three axes pass, so on false the caller's arrays
        // are unchanged.
        System.arraycopy(r, 0, radius, 0, 3);
        System.arraycopy(c, 0, center, 0, 3);
        return true;
    }

    /** The landmark of a geo: URI (geo:lat,lon or geo:0,0?q=lat,lon(name)); empty where there is none. */
    public static ArrayList<Landmark> parseLandmarks(Context ctx, Uri uri) {
        ArrayList<Landmark> landmarks = new ArrayList<>();
        // A missing or other scheme yields an empty list.
        if (!"geo".equals(uri.getScheme())) return landmarks;
        String part = uri.getSchemeSpecificPart();
        int query = part.indexOf("q=");
        // Tries the text after "q=" first, so geo:0,0?q=47,8(name) gives 47,8 rather than 0,0;
        // without a usable query it falls back to the start of the part.
        Matcher m = GEO.matcher(query >= 0 ? part.substring(query + 2) : "");
        if (!m.lookingAt()) m = GEO.matcher(part);
        if (m.lookingAt()) {
            Landmark landmark = new Landmark(m.group(3) != null ? m.group(3) : defaultLandmarkName(),
                    new Location(LocationManager.GPS_PROVIDER));
            try {
                // Where setCoordinates throws IllegalArgumentException, NumberFormatException
                // included, the list stays empty.
                landmark.setCoordinates(m.group(1), m.group(2));
                landmarks.add(landmark);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return landmarks;
    }

    public static void replaceFragment(int containerId, FragmentManager fm, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = fm.beginTransaction().replace(containerId, fragment, fragment.getClass().getName());
        if (addToBackStack) transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    /** Holds the screen's orientation and keeps the screen on while the field is sampled. */
    public static void enterSamplingMode(Activity activity) {
        // LOCKED holds whichever rotation is current; exitSamplingMode undoes both settings and
        // hands orientation back to the system.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void exitSamplingMode(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** The display's rotation, 0..3 (Surface.ROTATION_*). */
    public static int getScreenRotation() {
        return ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /** Opens the landmark store. */
    public static void initStorage(Context ctx) {
        appContext = ctx.getApplicationContext();
        LandmarkRepository.from(ctx);
    }

    public static void initLogging(Context ctx) {
        Log.i("AppUtils", ctx.getPackageName() + " running");
    }

    /** A GL texture from an image resource, with the given wrap mode. */
    public static int loadTexture(Context ctx, GL10 gl, int resId, int wrap) {
        Bitmap bitmap = BitmapFactory.decodeStream(ctx.getResources().openRawResource(resId))
                .copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        // copyPixelsToBuffer leaves the position at the end; rewinding lets the upload read from
        // the first pixel.
        pixels.position(0);
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrap);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrap);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
        // The upload copies the pixels into GL, so the bitmap can be freed before the texture name
        // is returned.
        bitmap.recycle();
        return textures[0];
    }
}
