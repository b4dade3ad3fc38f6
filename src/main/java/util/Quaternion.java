/*
 * Quaternion arithmetic for attitudes: rotations are built from an axis and angle or from three
 * world axes given in device coordinates, composed, blended with slerp and exported as a 4x4
 * matrix. Every mutator overwrites this instance and returns it, so a caller that still needs the
 * old value must copy it first with set(q).
 */
package util;

/**
 * A rotation as a unit quaternion (w, x, y, z). The compass attitude maps device coordinates into
 * the world (east, north, up). The operations change this quaternion and return it.
 */
public class Quaternion {
    /**
     * Unit length is assumed by getAngle, toMatrix and Vector3.rotate; among these operations only
     * slerp renormalises.
     */
    public float w, x, y, z;

    public Quaternion(float w, float x, float y, float z) {
        set(w, x, y, z);
    }

    public Quaternion set(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Quaternion set(Quaternion q) {
        return set(q.w, q.x, q.y, q.z);
    }

    public Quaternion setIdentity() {
        return set(1, 0, 0, 0);
    }

    /** Rotation by angle (radians) about the unit axis (x, y, z), counter-clockwise seen from its tip. */
    public Quaternion setFromAxisAngle(float angle, float x, float y, float z) {
        // Half angles: π/2 about z gives (0.7071, 0, 0, 0.7071). The axis is not normalised here,
        // so a longer axis gives a non-unit result.
        float s = (float) Math.sin(angle / 2);
        return set((float) Math.cos(angle / 2), x * s, y * s, z * s);
    }

    public Quaternion setFromAngleAndAxis(float angle, Vector3 axis) {
        return setFromAxisAngle(angle, axis.x, axis.y, axis.z);
    }

    /**
     * The rotation whose matrix has the rows east, north and up: each is that world axis in device
     * coordinates, so the rotation takes device coordinates into the world.
     */
    public Quaternion setFromAxes(Vector3 east, Vector3 north, Vector3 up) {
        // Divides by the largest of the trace and the diagonal terms, so the square root and
        // divisor stay away from zero; identity axes give trace 3, s = 0.25 and w = 1.
        float trace = east.x + north.y + up.z;
        if (trace > 0) {
            float s = 0.5f / (float) Math.sqrt(trace + 1);
            return set(0.25f / s, (up.y - north.z) * s, (east.z - up.x) * s, (north.x - east.y) * s);
        } else if (east.x > north.y && east.x > up.z) {
            float s = 2 * (float) Math.sqrt(1 + east.x - north.y - up.z);
            return set((up.y - north.z) / s, 0.25f * s, (east.y + north.x) / s, (east.z + up.x) / s);
        } else if (north.y > up.z) {
            float s = 2 * (float) Math.sqrt(1 + north.y - east.x - up.z);
            return set((east.z - up.x) / s, (east.y + north.x) / s, 0.25f * s, (north.z + up.y) / s);
        }
        float s = 2 * (float) Math.sqrt(1 + up.z - east.x - north.y);
        return set((north.x - east.y) / s, (east.z + up.x) / s, (north.z + up.y) / s, 0.25f * s);
    }

    /** This = this * q: q is applied first. */
    public Quaternion multiply(Quaternion q) {
        // All four arguments are evaluated from the old components before set writes, so splitting
        // this into separate assignments would mix old and new values.
        return set(w * q.w - x * q.x - y * q.y - z * q.z,
                w * q.x + x * q.w + y * q.z - z * q.y,
                w * q.y - x * q.z + y * q.w + z * q.x,
                w * q.z + x * q.y - y * q.x + z * q.w);
    }

    /** This = q * this: q is applied last. */
    public Quaternion premultiply(Quaternion q) {
        float qw = q.w, qx = q.x, qy = q.y, qz = q.z;
        return set(qw * w - qx * x - qy * y - qz * z,
                qw * x + qx * w + qy * z - qz * y,
                qw * y - qx * z + qy * w + qz * x,
                qw * z + qx * y - qy * x + qz * w);
    }

    /** Moves this rotation the fraction t of the way to q, along the shorter arc. */
    public Quaternion slerp(Quaternion q, float t) {
        // q and -q are the same rotation; flipping q's weight when the dot is negative keeps the
        // blend on the shorter arc.
        float dot = w * q.w + x * q.x + y * q.y + z * q.z;
        float sign = dot < 0 ? -1 : 1;
        dot *= sign;
        float a = 1 - t, b = t * sign;
        // Below an angle of about 0.03 rad between them, sin θ is near zero, so the linear weights
        // 1 - t and t are kept instead.
        if (dot < 0.9995f) {
            float theta = (float) Math.acos(dot), sin = (float) Math.sin(theta);
            a = (float) Math.sin(a * theta) / sin;
            b = (float) Math.sin(t * theta) / sin * sign;
        }
        set(a * w + b * q.w, a * x + b * q.x, a * y + b * q.y, a * z + b * q.z);
        // Renormalising restores the length a linear blend shortens, and trims float drift.
        float n = (float) Math.sqrt(w * w + x * x + y * y + z * z);
        return set(w / n, x / n, y / n, z / n);
    }

    /** The angle in radians, 0 to π, by which the rotation tilts the z axis away from itself. */
    public float getAngle() {
        // 1 - 2(x² + y²) is the z component of the rotated z axis, the cosine of the tilt;
        // clamping keeps rounding past ±1 from giving NaN. A 90° turn about x (x = 0.7071) gives
        // 0, so π/2.
        return (float) Math.acos(Math.max(-1, Math.min(1, 1 - 2 * (x * x + y * y))));
    }

    /**
     * Writes the rotation matrix row by row into a 4x4 array. OpenGL reads the array column by
     * column, so there it is the inverse rotation: world into device coordinates.
     */
    public void toMatrix(float[] m) {
        m[0] = 1 - 2 * (y * y + z * z); m[1] = 2 * (x * y - w * z); m[2] = 2 * (x * z + w * y); m[3] = 0;
        m[4] = 2 * (x * y + w * z); m[5] = 1 - 2 * (x * x + z * z); m[6] = 2 * (y * z - w * x); m[7] = 0;
        m[8] = 2 * (x * z - w * y); m[9] = 2 * (y * z + w * x); m[10] = 1 - 2 * (x * x + y * y); m[11] = 0;
        m[12] = 0; m[13] = 0; m[14] = 0; m[15] = 1;
    }
}
