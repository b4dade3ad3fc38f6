/*
 * Shows the settings screen built from the preferences XML. init seeds first-run defaults so that
 * code reading the preferences always finds a value. Because init only adds keys that are missing,
 * values the user already chose survive every call.
 */
package com.syvafen.compass;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syvafen.argpscm3dpro.R;

/**
 * The settings screen. Each preference takes effect where the app reads it.
 */
public class ActivityPreferences extends PreferenceActivity {
    /**
     * These are boolean keys that init sets to true when they are absent.
     */
    private static final String[] ENABLED_BY_DEFAULT = {"enableCameraZoom", "enableCamera", "enableRoll", "enablePitch", "enableGyro"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    /** Stores the default of each preference that has no value yet. */
    public static void init(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : ENABLED_BY_DEFAULT) {
            if (!prefs.contains(key)) editor.putBoolean(key, true);
        }
        if (!prefs.contains("keepScreenOn")) editor.putBoolean("keepScreenOn", false);
        // These two are stored as strings, so whoever reads them must parse them. Only absence is
        // tested, so a key already holding another type is left alone.
        if (!prefs.contains("fieldStrengthWarningThreshold")) editor.putString("fieldStrengthWarningThreshold", "20");
        if (!prefs.contains("distanceUnit")) editor.putString("distanceUnit", "0");
        // One editor batches every default into a single asynchronous write; if nothing was
        // missing, the write changes nothing.
        editor.apply();
    }
}
