/*
 * Drives the main activity under Robolectric through its menu, settings, permission, licence and
 * rating flows. Each test launches through App, clicks views or dialog buttons, and calls App.idle
 * after each step so that posted work and fragment transactions run before the asserts. Settings
 * and the rating state live in the app's default shared preferences. The tests read them through
 * the same prefs field, so a value set on one screen is checked where another screen reads it.
 */
package com.syvafen.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.syvafen.argpscm3dpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import common.PermissionRationaleDialog;
import licensing.LicenseChecker;
import rating.RatingPrompt;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Default preferences of the Robolectric application, the same store the activity,
     * ActivityPreferences and RatingPrompt use.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Clicks the given position in the newest AlertDialog's list, so a list dialog must already be
     * showing; idling afterwards lets the chosen action's fragment transaction or activity start
     * take place.
     */
    private void choose(int item) {
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        App.idle();
    }

    private Fragment shown(MainActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void theMenuButtonAndKeyOpenLandmarksCalibrationAndSettings() {
        MainActivity activity = App.launch();
        // The on-screen button and the hardware menu key must both open the same list: item 0
        // shows the compass, item 1 the map panel, and item 2 starts ActivityPreferences.
        activity.findViewById(R.id.button_main_menu).performClick();
        App.idle();
        choose(0);
        assertTrue(shown(activity, R.id.fragmentContainerCompass) instanceof CompassFragment);
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        App.idle();
        choose(1);
        assertTrue(shown(activity, R.id.fragmentContainerMap) instanceof MapPanelFragment);
        activity.findViewById(R.id.button_main_menu).performClick();
        App.idle();
        choose(2);
        // Robolectric records started activities instead of running them, so the settings screen
        // is checked by its component class name.
        assertEquals(ActivityPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsTakeEffectWhereTheyAreRead() {
        ActivityController<MainActivity> main = App.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The launch alone has stored the default threshold, as the string "20", before any
        // settings screen opened.
        assertEquals("20", prefs.getString("fieldStrengthWarningThreshold", null));
        // Pausing before the settings change and resuming after it mirrors leaving for the
        // settings screen and coming back; the asserts show the new values take effect on resume.
        main.pause();
        ActivityPreferences settings = Robolectric.setupActivity(ActivityPreferences.class);
        ((CheckBoxPreference) settings.findPreference("enableCameraZoom")).setChecked(false);
        ((EditTextPreference) settings.findPreference("fieldStrengthWarningThreshold")).setText("0");
        main.resume();
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.camera_zoom_in).getVisibility());
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.camera_zoom_out).getVisibility());
        // With the threshold at 0, an orientation update after a fix must leave fieldWarning
        // false.
        App.fix(47, 8);
        main.get().orientationSensor.updateOrientation(1);
        assertFalse(main.get().orientationSensor.fieldWarning);
    }

    @Test
    public void permissionsAreAskedWithRationaleAndADenialOffersHelp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // setup() has already asked for all three permissions in a single request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        controller.pause();
        // -1 is PackageManager.PERMISSION_DENIED for each of the three; the result arrives between
        // pause and resume, as it does when the system permission screen covers the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1});
        controller.resume();
        App.idle();
        // The denial leaves a Snackbar whose action opens the map panel.
        View snackbar = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        snackbar.performClick();
        App.idle();
        assertTrue(shown(activity, R.id.fragmentContainerMap) instanceof MapPanelFragment);
        // Once a rationale is due for CAMERA, the next resume shows PermissionRationaleDialog, and
        // its positive button must ask again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        controller.pause().resume();
        App.idle();
        DialogFragment rationale = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PermissionRationaleDialog).findFirst().get();
        ((AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        // Compared by identity: any new request replaces the recorded one, so a different object
        // proves another request was made.
        assertTrue(shadowOf(activity).getLastRequestedPermission() != request);
    }

    @Test
    public void theLicenceRefusalShowsItsCodeRetryAsksAgainAndOkCloses() {
        // The stub checker refuses every check, so after launch the refusal dialog is always
        // present, tagged with its class name.
        MainActivity activity = App.launch();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LicenseCheckFailedDialog.class.getName());
        // The message must be R.string.license_fail formatted with "NA" followed by the refusal
        // code.
        assertEquals(activity.getString(R.string.license_fail, "NA" + LicenseChecker.NOT_LICENSED),
                ((TextView) dialog.requireView().findViewById(R.id.license_check_failed)).getText().toString());
        dialog.requireView().findViewById(R.id.retry).performClick();
        App.idle();
        DialogFragment again = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LicenseCheckFailedDialog.class.getName());
        // Retry runs a new check whose refusal puts a new dialog instance under the same tag; only
        // the identity check tells it from the first.
        assertTrue(again != null && again != dialog);
        again.requireView().findViewById(R.id.ok).performClick();
        App.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRatingQuestionComesAfterTheLaunchesAndItsAnswersAreKept() {
        ActivityController<MainActivity> controller = App.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The launch counts as visit 1 and these eight resumes as visits 2 to 9, none of which may
        // show a dialog.
        for (int i = 2; i < 10; i++) controller.pause().resume();
        assertNull(shadowOf(controller.get()).getLastShownDialogId());
        // The tenth resume shows the rating question as dialog id 4.
        controller.pause().resume();
        AlertDialog question = (AlertDialog) shadowOf(controller.get()).getDialogById(4);
        assertEquals(controller.get().getString(R.string.rating_question), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.idle();
        // A new RatingPrompt over the same prefs sees the kept answer, so the state lives in
        // preferences; note that this call itself counts a launch.
        assertFalse(new RatingPrompt(prefs).shouldPrompt());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(controller.get().getString(R.string.rating_thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.syvafen.argpscm3dpro", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // Ten more checks reach the point where a merely declined prompt would return, as the next
        // test shows, so all of them being false means the positive answer stops the prompt for
        // good.
        for (int i = 0; i < 10; i++) assertFalse(new RatingPrompt(prefs).shouldPrompt());
    }

    @Test
    public void theRatingPromptCountsLaunchesUntilDeclinedOrSuppressed() {
        RatingPrompt prompt = new RatingPrompt(prefs);
        // Every shouldPrompt call counts a launch: calls 1 to 9 return false and call 10 returns
        // true.
        for (int i = 1; i < 10; i++) assertFalse(prompt.shouldPrompt());
        assertTrue(prompt.shouldPrompt());
        // Declining restarts the count: the next call is 1 again, calls 2 to 9 follow, and call 10
        // prompts once more.
        prompt.declinePrompt();
        assertFalse(prompt.shouldPrompt());
        for (int i = 2; i < 10; i++) prompt.shouldPrompt();
        assertTrue(prompt.shouldPrompt());
        // Suppressing stops all further prompts.
        prompt.suppressPrompt();
        assertFalse(prompt.shouldPrompt());
    }
}
