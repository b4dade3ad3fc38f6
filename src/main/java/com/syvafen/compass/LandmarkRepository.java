/*
 * A process-wide singleton over a SQLite table of landmarks. getInstance(Context) creates the
 * instance, and replaces it when the application context differs; the no-argument getters and
 * their aliases return the last one created, or null before any. The writes add, save and delete
 * each keep the in-memory selection consistent: add refreshes it when the selected id is
 * rewritten, and delete clears it when the selected row goes. The selected id persists in the
 * default SharedPreferences and is loaded back from the table in the constructor.
 */
package com.syvafen.compass;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

/**
 * The landmarks in SQLite and the selected one. The selection is kept in the preferences, so it
 * survives a restart, and in memory, so getTarget() answers the GL thread without a query.
 */
public class LandmarkRepository extends SQLiteOpenHelper {
    private static final String TABLE = "landmarks";
    private static final String SELECTED = "selectedLandmark";
    /**
     * A request from a different application context replaces this instance rather than reusing
     * it.
     */
    private static LandmarkRepository instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * volatile makes each new reference visible to other threads at once. The Landmark object
     * itself is shared, not copied.
     */
    private volatile Landmark selected;

    private LandmarkRepository(Context context) {
        super(context, "landmarks.db", null, 1);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This query opens the database here, and runs onCreate on the first run. A stored id of
        // -1, or an id whose row is gone, yields no selection.
        selected = findById(prefs.getLong(SELECTED, -1));
    }

    /** The repository of the application that ctx belongs to. */
    public static synchronized LandmarkRepository getInstance(Context ctx) {
        // Comparing by identity with the application context lets every Activity of the same app
        // share one instance.
        if (instance == null || instance.context != ctx.getApplicationContext()) {
            instance = new LandmarkRepository(ctx.getApplicationContext());
        }
        return instance;
    }

    public static LandmarkRepository from(Context ctx) {
        return getInstance(ctx);
    }

    /** The repository opened last (AppUtils.initStorage opens it). */
    public static LandmarkRepository getInstance() {
        // This stays null until some getInstance(Context) call has run.
        return instance;
    }

    public static LandmarkRepository selection() {
        return getInstance();
    }

    public static LandmarkRepository getCurrent() {
        return getInstance();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, time INTEGER, name TEXT, latitude REAL, longitude REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Columns: 0 id, 1 time saved, 2 name, 3 latitude, 4 longitude. */
    public Cursor queryAll() {
        // Passing null for the columns selects all of them in table order, which matches the
        // numbering above; rows are sorted by name.
        return getReadableDatabase().query(TABLE, null, null, null, null, null, "name");
    }

    public Cursor getCursor() {
        return queryAll();
    }

    /** Inserts the landmark, or replaces the one with its id. */
    public void add(Landmark landmark) {
        ContentValues values = new ContentValues();
        values.put("_id", landmark.id);
        values.put("time", System.currentTimeMillis());
        values.put("name", landmark.name);
        values.put("latitude", landmark.location.getLatitude());
        values.put("longitude", landmark.location.getLongitude());
        // CONFLICT_REPLACE turns an existing id into an overwrite, and the time column is set to
        // now in both cases.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // This keeps getSelected in step with the row just written; writing any other landmark
        // leaves the selection untouched.
        if (selected != null && selected.id == landmark.id) {
            selected = landmark;
        }
    }

    /** Stores the landmark and selects it. */
    public void save(Landmark landmark) {
        add(landmark);
        // This runs after add, so findById finds the new row.
        setSelectedId(landmark.id);
    }

    public void delete(long id) {
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
        // Clearing the stored id as well means a restart does not point at the deleted row.
        if (selected != null && selected.id == id) {
            setSelectedId(-1);
        }
    }

    /** Selects the landmark with this id; -1 selects none. */
    public void setSelectedId(long id) {
        prefs.edit().putLong(SELECTED, id).apply();
        // The row is looked up again, so an id with no row is still stored but leaves selected
        // null.
        selected = findById(id);
    }

    public Landmark getSelected() {
        return selected;
    }

    public Landmark getTarget() {
        return getSelected();
    }

    public Landmark findById(long id) {
        // try-with-resources closes the cursor, and only the first row is read, since _id is the
        // primary key and therefore unique.
        try (Cursor c = getReadableDatabase().query(TABLE, null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            // Only latitude and longitude are restored. The provider is always GPS, and other
            // fields such as altitude and time keep the defaults of a new Location.
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(c.getDouble(3));
            location.setLongitude(c.getDouble(4));
            return new Landmark(c.getLong(0), c.getString(2), location);
        }
    }

    public void close(Context ctx) {
        close();
    }

    /** Nothing registers with the repository; kept for the callers that unregister. */
    public void removeListener(Object listener) {
    }
}
