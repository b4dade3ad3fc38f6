/*
 * Robolectric tests of the landmark list, the add, edit and by-bearing dialogs, deletion, the
 * more-menu, geo-intent import and the coordinate helpers in AppUtils. Every test starts with an
 * empty store, so count() equals the number of landmarks the test itself created or imported. The
 * helpers keep one order: open the list, press a control, fill the dialog it opened, then check
 * the repository. The repository, the list rows, the selection marker and the distance text must
 * all agree afterwards. Each UI step ends with App.idle() so that queued fragment transactions and
 * posted work have run before anything is asserted.
 */
package com.syvafen.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syvafen.argpscm3dpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.List;

import util.AppUtils;
import util.ConfirmDialogFactory;

@RunWith(RobolectricTestRunner.class)
public class LandmarkTest {
    private MainActivity activity;

    /**
     * A fresh handle on the application's store, so assertions read what was saved rather than
     * what the UI shows.
     */
    private LandmarkRepository repository() {
        return LandmarkRepository.from(RuntimeEnvironment.getApplication());
    }

    /**
     * Shows the list and waits for its layout, otherwise getChildCount() would still be zero.
     */
    private RecyclerView openList() {
        activity.showLandmarkList();
        App.idle();
        return activity.findViewById(R.id.trackListView);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        App.idle();
    }

    /** Types into the dialog's fields (null leaves one) and presses a button. */
    private void fill(Class<?> type, int button, String... texts) {
        // Dialogs are found by their class name as the fragment tag, so this works only while the
        // dialog of that type is showing.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getName());
        View view = dialog.requireView();
        // The texts map to fields in this order: name, latitude, longitude for the edit dialog,
        // and bearing, distance for the bearing dialog.
        int[] ids = type == LandmarkEditDialog.class ? new int[]{R.id.locationNameEditText, R.id.latitudeEditText,
                R.id.longitudeEditText} : new int[]{R.id.bearingEditText, R.id.distanceEditText};
        for (int i = 0; i < texts.length; i++) if (texts[i] != null) ((EditText) view.findViewById(ids[i])).setText(texts[i]);
        view.findViewById(button).performClick();
        App.idle();
    }

    private DialogFragment confirmation() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFactory.ConfirmDialog.class.getName());
    }

    private int count() {
        // The cursor is closed by try-with-resources, so repeated counting leaks nothing.
        try (Cursor cursor = repository().queryAll()) {
            return cursor.getCount();
        }
    }

    /**
     * Opens the popup behind R.id.more and runs the item with this id. As the tests use them, 0
     * opens help, 1 shares, 2 moves the selected landmark by bearing and 3 adds a new landmark by
     * bearing.
     */
    private void more(int item) {
        click(R.id.more);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        App.idle();
    }

    @Test
    public void theListShowsRowsAndATapSelectsAndDeselects() {
        // The landmark is stored before launch, so the list reads it from the start. 0.01° of
        // latitude near 47°N is about 1112 m, which the row shows as "1.11 km".
        Landmark far = App.store("Far", 47.01, 8);
        activity = App.launch();
        App.fix(47, 8);
        RecyclerView list = openList();
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Far", ((TextView) row.findViewById(R.id.caption)).getText().toString());
        assertEquals("Lat=47.010000 Lon=8.000000", ((TextView) row.findViewById(R.id.details)).getText().toString());
        assertEquals("1.11 km", ((TextView) row.findViewById(R.id.distance)).getText().toString());
        // With nothing selected the edit control stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.edit).getVisibility());
        row.performClick();
        assertEquals(far.id, repository().getSelected().id);
        assertEquals(View.VISIBLE, row.findViewById(R.id.focus).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete).getVisibility());
        // Selecting a row also shows it on the map: the value read through map.f().d.d becomes the
        // landmark's latitude, and its marker gets zIndex 0.25f.
        assertEquals(47.01, activity.map.f().d.d, 1e-9);
        assertEquals(0.25f, activity.map.markers.stream().filter(m -> Long.valueOf(far.id).equals(m.tag)).findFirst().get().zIndex, 0);
        // A second tap on the same row clears the selection instead of reselecting it.
        row.performClick();
        assertNull(repository().getSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.edit).getVisibility());
        click(R.id.back);
        assertNull(activity.findCompassFragment());
    }

    @Test
    public void aRecycledRowSelectsAndARefreshClosesTheOldCursor() throws Exception {
        // Thirty rows are enough to fill the list beyond one screen, so scrolling forces a holder
        // to be reused.
        for (int i = 10; i < 40; i++) App.store("L" + i, 47, 8);
        activity = App.launch();
        RecyclerView list = openList();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        first.itemView.performClick();
        // Scrolls 40 px at a time for at most 100 steps, until the first holder is bound to a
        // later position (or is unbound, which gives -1). Its second click must select the item it
        // shows now, not the first row.
        for (int i = 0; i < 100 && first.getAdapterPosition() <= 0; i++) list.scrollBy(0, 40);
        first.itemView.performClick();
        assertEquals(first.getItemId(), repository().getSelected().id);
        // The adapter's cursor is private, so it is read by reflection to check that refreshList()
        // closes the cursor it replaces.
        Field cursor = CompassFragment.LandmarkAdapter.class.getDeclaredField("cursor");
        cursor.setAccessible(true);
        Cursor shown = (Cursor) cursor.get(list.getAdapter());
        activity.findCompassFragment().refreshList();
        assertTrue(shown.isClosed());
        // Before its view exists, a refresh does nothing.
        new CompassFragment().refreshList();
    }

    @Test
    public void addingSavesOnlyValidCoordinatesAndEditChangesTheRow() {
        activity = App.launch();
        openList();
        click(R.id.add_landmark);
        // 91 is outside the ±90 latitude range, so an alert with wrong_coordinates appears and
        // nothing is saved. "north" and "NaN" are rejected in the same way.
        fill(LandmarkEditDialog.class, R.id.ok, "Peak", "91", "8");
        assertEquals(activity.getString(R.string.wrong_coordinates),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        fill(LandmarkEditDialog.class, R.id.ok, "Peak", "north", "8");
        fill(LandmarkEditDialog.class, R.id.ok, "Peak", "NaN", "8");
        assertEquals(0, count());
        fill(LandmarkEditDialog.class, R.id.cancel);
        assertEquals(0, count());
        click(R.id.add_landmark);
        // With no fix yet, a new landmark's latitude field starts as "0.000000".
        assertEquals("0.000000", ((EditText) activity.getSupportFragmentManager().findFragmentByTag(
                LandmarkEditDialog.class.getName()).requireView().findViewById(R.id.latitudeEditText)).getText().toString());
        fill(LandmarkEditDialog.class, R.id.ok, "Peak", "46.5", "7.9");
        assertEquals(1, count());
        long id = repository().getSelected().id;
        click(R.id.edit);
        // Leaving the latitude as null keeps the stored 46.5, while the name and longitude change
        // in place without adding a row.
        fill(LandmarkEditDialog.class, R.id.ok, "Summit", null, "8.1");
        assertEquals(1, count());
        assertEquals("Summit", repository().findById(id).name);
        assertEquals(8.1, repository().findById(id).location.getLongitude(), 1e-9);
    }

    /** The selected landmark's name as the list, the map, the distance and the compass show it. */
    private void assertSelected(String name, String distance) {
        // Reads the target through the repository singleton rather than a new handle. Both must
        // point to the same selection for the checks to hold.
        Landmark selected = LandmarkRepository.getInstance().getTarget();
        assertEquals(name, selected.name);
        assertEquals(0.25f, activity.map.markers.stream().filter(m -> Long.valueOf(selected.id).equals(m.tag)).findFirst().get().zIndex, 0);
        RecyclerView list = activity.findViewById(R.id.trackListView);
        // Only the row whose caption matches shows the focus mark. The others keep its space as
        // INVISIBLE rather than GONE.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean focused = name.equals(((TextView) row.findViewById(R.id.caption)).getText().toString());
            assertEquals(focused ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.focus).getVisibility());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit).getVisibility());
        // A fix at (47, 8) makes the distance text refresh for the new target.
        App.fix(47, 8);
        assertEquals(distance, ((TextView) activity.findViewById(R.id.text_distance)).getText().toString());
    }

    @Test
    public void aSavedLandmarkBecomesTheSelectedOne() {
        activity = App.launch();
        App.fix(47, 8);
        openList();
        click(R.id.add_landmark);
        // Longitude is left as null, so the field keeps its prefilled value, which must be the
        // fix's 8. That leaves only 0.01° of latitude, shown as 1.11 km.
        fill(LandmarkEditDialog.class, R.id.ok, "Peak", "47.01", null);
        assertSelected("Peak", "1.11 km");
        click(R.id.add_landmark);
        // With no text typed, the fields keep the current fix, so the new landmark sits at the fix
        // and shows "0 m".
        fill(LandmarkEditDialog.class, R.id.ok, "Hut");
        assertSelected("Hut", "0 m");
        more(3);
        // Adds a third landmark 2000 m due north of the fix. It gets a generated "Landmark …" name
        // and is at once selected, at "2.00 km".
        fill(LandmarkAddBearingDialog.class, R.id.ok, "0", "2000");
        assertEquals(3, count());
        String name = repository().getSelected().name;
        assertTrue(name.startsWith("Landmark "));
        assertSelected(name, "2.00 km");
    }

    @Test
    public void deleteAsksAndRemovesRowMarkerAndSelection() {
        activity = App.launch();
        Landmark landmark = App.store("Hut", 46, 7);
        repository().setSelectedId(landmark.id);
        // The marker is added by hand because the landmark is stored after launch. The marker
        // count is noted so that removing exactly one marker can be checked.
        activity.addOrUpdateLandmarkMarker(landmark.id, 46, 7);
        int markers = activity.map.markers.size();
        openList();
        click(R.id.delete);
        DialogFragment confirm = confirmation();
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertEquals(1, count());
        click(R.id.delete);
        confirm = confirmation();
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(0, count());
        assertNull(repository().getSelected());
        assertEquals(markers - 1, activity.map.markers.size());
    }

    @Test
    public void theMoreMenuHelpsSharesAndAddsByBearing() {
        activity = App.launch();
        Landmark origin = App.store("Origin", 0, 0);
        openList();
        more(0);
        // Help opens a page whose URI ends in landmarks_list.html.
        assertEquals("http://localhost/help/landmarks_list.html",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        ((RecyclerView) activity.findViewById(R.id.trackListView)).getChildAt(0).performClick();
        more(1);
        // Sharing starts a chooser, so the real send intent sits inside EXTRA_INTENT. The third
        // line of its text is a geo URI that must parse back to the landmark.
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).contains("Origin"));
        String geo = sent.getStringExtra(Intent.EXTRA_TEXT).split("\n")[2];
        assertEquals(0.0, AppUtils.parseLandmarks(activity, Uri.parse(geo)).get(0).location.getLatitude(), 1e-9);
        more(2);
        // A non-numeric bearing gives the wrong_values alert and leaves the dialog open for a
        // second try.
        fill(LandmarkAddBearingDialog.class, R.id.ok, "east", "1000");
        assertEquals(activity.getString(R.string.wrong_values),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        fill(LandmarkAddBearingDialog.class, R.id.ok, "90", "1000");
        // Item 2 moves the selected landmark: 1000 m east at the equator is 1000 / 6371000 rad ≈
        // 0.008993° of longitude.
        assertEquals(0.008993, repository().findById(origin.id).location.getLongitude(), 1e-6);
        more(3);
        // Item 3 adds a new landmark instead, so the count grows to 2 and the origin's longitude
        // stays the same.
        fill(LandmarkAddBearingDialog.class, R.id.ok, "180", "1000");
        assertEquals(2, count());
        assertEquals(0.008993, repository().findById(origin.id).location.getLongitude(), 1e-6);
    }

    @Test
    public void aGeoIntentImportsOnceAndReferralsOnFirstRun() {
        Context app = RuntimeEnvironment.getApplication();
        // Stored referral coordinates are imported on the first run as one more landmark, which
        // makes two with the geo import.
        app.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).edit()
                .putString("lat", "10.5").putString("lon", "20.25").commit();
        // The q= part supplies both coordinates and a URL-encoded name, which must arrive decoded
        // as "Inn am See".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=46.5,7.25(Inn%20am%20See)"), app, MainActivity.class);
        ActivityController<MainActivity> controller = App.launch(intent);
        activity = controller.get();
        assertEquals(2, count());
        Landmark imported = repository().getSelected();
        assertEquals("Inn am See", imported.name);
        assertEquals(46.5, activity.map.f().d.d, 1e-9);
        assertTrue(activity.map.markers.stream().anyMatch(m -> Long.valueOf(imported.id).equals(m.tag)));
        // After recreation the same intent is delivered again, but it must not import a second
        // copy or change the selection.
        activity = controller.recreate().get();
        App.idle();
        assertEquals(2, count());
        assertEquals(imported.id, repository().getSelected().id);
        controller.pause().stop().destroy();
        // A fresh launch must neither re-import the referral nor reset the selection.
        activity = App.launch();
        assertEquals(2, count());
        assertEquals(imported.id, repository().getSelected().id);
    }

    @Test
    public void coordinatesRoundTripAndOutOfRangeIsRejected() {
        Landmark landmark = new Landmark("A", new Location(LocationManager.GPS_PROVIDER));
        // Round-trips a formatted value, and accepts a comma as the decimal mark with the spaces
        // around it trimmed.
        landmark.setCoordinates(AppUtils.formatCoordinate(-33.856784, null), " 151,215297 ");
        assertEquals(-33.856784, landmark.location.getLatitude(), 1e-9);
        assertEquals(151.215297, landmark.location.getLongitude(), 1e-9);
        // A longitude of 180.5 and an empty latitude both throw, and the failed calls leave the
        // last valid longitude unchanged.
        assertThrows(IllegalArgumentException.class, () -> landmark.setCoordinates("10", "180.5"));
        assertThrows(IllegalArgumentException.class, () -> landmark.setCoordinates("", "10"));
        assertEquals(151.215297, landmark.location.getLongitude(), 1e-9);
        // A geo URI whose latitude is out of range yields no landmarks, even with a null Context.
        assertTrue(AppUtils.parseLandmarks(null, Uri.parse("geo:95,10")).isEmpty());
    }

    @Test
    public void offsetsFollowTheGreatCircleAndIdsStayUnique() {
        Location start = new Location(LocationManager.GPS_PROVIDER);
        start.setLatitude(60);
        // On a 6371 km sphere one degree is about 111195 m, so going north from 60° reaches 61°.
        Location north = AppUtils.offsetLocation(start, 0, 111195);
        assertEquals(61, north.getLatitude(), 1e-4);
        Location east = AppUtils.offsetLocation(start, 90, 1000);
        assertEquals(1000, start.distanceTo(east), 5);
        // 1000 m east at 60°N is 0.008993° / cos 60° ≈ 0.01799° of longitude, and the result must
        // also measure 1000 m back within 5 m.
        assertEquals(0.01799, east.getLongitude(), 1e-4);
        List<Long> ids = List.of(AppUtils.generateId(), AppUtils.generateId(), AppUtils.generateId());
        assertNotEquals(ids.get(0), ids.get(1));
        assertNotEquals(ids.get(1), ids.get(2));
    }
}
