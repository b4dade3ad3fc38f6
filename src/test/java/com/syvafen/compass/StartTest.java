/*
 * Checks the screen right after a plain launch: the GL compass view, the map fragment and map
 * object, the main buttons and satellite count all showing. It also checks that the licence
 * refusal dialog is open over them, carrying the refusal code.
 */
package com.syvafen.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syvafen.argpscm3dpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import licensing.LicenseChecker;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchShowsTheMainScreenBehindTheLicenceRefusal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stub checker posts its refusal to the main looper, so that must run before the
        // dialog exists.
        App.idle();
        assertTrue(activity.findViewById(R.id.compass) instanceof SurfaceViewOpenGL);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerMap) instanceof x0.g_2);
        assertNotNull(activity.map);
        for (int id : new int[]{R.id.button_main_menu, R.id.button_center_location, R.id.button_center_landmark,
                R.id.button_mapmode, R.id.button_average, R.id.compass_north, R.id.camera_zoom_in, R.id.camera_zoom_out}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The satellite count starts as "0".
        assertEquals("0", ((TextView) activity.findViewById(R.id.text_satellites)).getText().toString());
        DialogFragment licence = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LicenseCheckFailedDialog.class.getName());
        TextView message = licence.requireView().findViewById(R.id.license_check_failed);
        // Only containment is checked, so the rest of the formatted message may change.
        assertTrue(message.getText().toString().contains("NA" + LicenseChecker.NOT_LICENSED));
    }
}
