/*
 * Keeps heading corrections as five-float rows and answers lookups with the nearest row, in
 * wrapped pitch, roll and heading, among rows of the same screen rotation; toJson and fromJson
 * carry the rows as nested arrays of five numbers.
 */
package util;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Heading corrections measured by pointing the device at magnetic north, each with the pitch, roll,
 * heading and screen rotation it was taken at.
 */
public class DeviationTable {
    /** Each entry: pitch, roll, heading, screen rotation, deviation. */
    private final ArrayList<float[]> entries = new ArrayList<>();

    /** The device points at magnetic north: the entry holds the correction that turns heading into 0. */
    public void addEntry(float pitch, float roll, float heading, int screenRotation) {
        // A heading of 350 stores +10 and one of 20 stores -20, so adding the value to that
        // heading gives 0; the rotation is kept as a float and compared exactly.
        entries.add(new float[]{pitch, roll, heading, screenRotation, -angleDifference(heading, 0)});
    }

    /** The deviation of the nearest entry taken at this screen rotation; 0 without one. */
    public float getDeviation(float pitch, float roll, float heading, int screenRotation) {
        // Ties keep the earlier row, as the test is strictly less.
        float deviation = 0, nearest = Float.MAX_VALUE;
        for (float[] e : entries) {
            if (e[3] != screenRotation) continue;
            float dp = angleDifference(pitch, e[0]), dr = angleDifference(roll, e[1]), dh = angleDifference(heading, e[2]);
            float distance = dp * dp + dr * dr + dh * dh;
            if (distance < nearest) {
                nearest = distance;
                deviation = e[4];
            }
        }
        return deviation;
    }

    public void clear() {
        entries.clear();
    }

    public JSONArray toJson() throws JSONException {
        JSONArray table = new JSONArray();
        for (float[] e : entries) {
            JSONArray entry = new JSONArray();
            for (float value : e) entry.put((double) value);
            table.put(entry);
        }
        return table;
    }

    public void fromJson(JSONArray table) throws JSONException {
        // Reading into a separate list means a JSONException midway leaves the current rows in
        // place; a row shorter than five values throws.
        ArrayList<float[]> read = new ArrayList<>();
        for (int i = 0; i < table.length(); i++) {
            JSONArray entry = table.getJSONArray(i);
            float[] e = new float[5];
            for (int j = 0; j < e.length; j++) e[j] = (float) entry.getDouble(j);
            read.add(e);
        }
        entries.clear();
        entries.addAll(read);
    }

    /** a - b in degrees, wrapped into -180..180. */
    private static float angleDifference(float a, float b) {
        // Java's % keeps the dividend's sign, so 540 is added first: 10 - 350 gives (-340 + 540) %
        // 360 - 180 = 20. The range is -180 up to but not including 180.
        return ((a - b) % 360 + 540) % 360 - 180;
    }
}
