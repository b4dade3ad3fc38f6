// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package z0;

import android.graphics.Bitmap;

/** A marker icon: a bitmap, or a drawable resource where bitmap is null. */
public final class a_2 {
    public final Bitmap bitmap;
    public final int resId;

    a_2(Bitmap bitmap, int resId) {
        this.bitmap = bitmap;
        this.resId = resId;
    }
}
