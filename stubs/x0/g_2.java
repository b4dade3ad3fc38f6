// Stand-in for the map SDK, which no registry serves: kept in memory, drawn as plain shapes.
package x0;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** The map fragment: U1(callback) hands over the map once it is ready, posted like a real map's. */
public class g_2 extends Fragment {
    private final c_2 map = new c_2();

    public void U1(e_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.s(map);
            map.idle();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(requireContext(), map);
    }
}
