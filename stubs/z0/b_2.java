// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package z0;

import android.graphics.Bitmap;

/** Makes marker icons: a(bitmap), b(drawable resource). */
public final class b_2 {
    public static a_2 a(Bitmap bitmap) {
        return new a_2(bitmap, 0);
    }

    public static a_2 b(int resId) {
        return new a_2(null, resId);
    }
}
