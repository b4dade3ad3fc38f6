/*
 * A mutable value object made of an id, a name and a Location. The shorter constructors fill a
 * missing id or name from AppUtils, setCoordinates validates its input before it changes anything,
 * and share builds a geo: URI for a send intent.
 */
package com.syvafen.compass;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import util.AppUtils;

/**
 * A named location the compass can point at, stored in LandmarkRepository under its id.
 */
public class Landmark {
    public long id;
    public String name;
    public Location location;

    public Landmark(long id, Location location) {
        this(id, AppUtils.defaultLandmarkName(), location);
    }

    public Landmark(String name, Location location) {
        this(AppUtils.generateId(), name, location);
    }

    public Landmark(long id, String name, Location location) {
        this.id = id;
        this.name = name;
        this.location = location;
    }

    /**
     * Parses both coordinates; text that is no coordinate, or out of range, throws an
     * IllegalArgumentException and changes nothing.
     */
    public void setCoordinates(String latitude, String longitude) {
        // Both values are parsed before the range test, so a failure in either one leaves the
        // landmark as it was.
        double lat = AppUtils.parseCoordinate(latitude), lon = AppUtils.parseCoordinate(longitude);
        // The negated test also rejects NaN, since every comparison with NaN is false. For
        // example, a latitude of 91 throws, while -90 with a longitude of 180 passes.
        if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
            throw new IllegalArgumentException("Coordinates out of range: " + lat + ", " + lon);
        }
        // The old Location is copied so that its other fields carry over, and the reference is
        // swapped rather than the old object changed in place.
        Location moved = new Location(location);
        moved.setLatitude(lat);
        moved.setLongitude(lon);
        location = moved;
    }

    /** Sends the landmark as text whose body carries a geo: URI that the app's import reads back. */
    public void share(Activity activity, String subject, String body) {
        String lat = AppUtils.formatCoordinate(location.getLatitude(), activity);
        String lon = AppUtils.formatCoordinate(location.getLongitude(), activity);
        // The name is URI-encoded so that spaces or parentheses in it cannot break the
        // q=lat,lon(label) form.
        String geo = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "(" + Uri.encode(name) + ")";
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject + " " + name)
                .putExtra(Intent.EXTRA_TEXT, body + "\n" + name + "\n" + geo);
        activity.startActivity(Intent.createChooser(send, subject));
    }
}
