// Stand-in for the licence server, which this project cannot reach: every check is refused, with a
// fixed reason code, and the answer arrives posted to the main thread as a server's reply would.
package licensing;

import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /** The reason code of every refusal. */
    public static final int NOT_LICENSED = 561;

    public interface Callback {
        void dontAllow(int reason);
    }

    public void checkAccess(Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(NOT_LICENSED));
    }
}
