/*
 * Mutable 3D vector for attitude math with Quaternion; every operation overwrites this vector in
 * place and returns it for chaining, so a value still needed must first be copied with set(v).
 */
package util;

/**
 * A mutable 3D vector. The operations change this vector and return it, so they can be chained.
 */
public class Vector3 {
    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 set(Vector3 v) {
        return set(v.x, v.y, v.z);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public Vector3 scale(float f) {
        return set(x * f, y * f, z * f);
    }

    /** Scales to length 1; a zero vector stays zero. */
    public Vector3 normalize() {
        float length = length();
        return length == 0 ? this : scale(1f / length);
    }

    /** This = this × v. */
    public Vector3 cross(Vector3 v) {
        // The three components are computed from the old values before set writes, which also
        // holds when v is this.
        return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    /** Rotates this vector by q (q v q*). */
    public Vector3 rotate(Quaternion q) {
        // t = 2 (q.xyz × v); v' = v + w t + q.xyz × t
        float tx = 2 * (q.y * z - q.z * y), ty = 2 * (q.z * x - q.x * z), tz = 2 * (q.x * y - q.y * x);
        // Takes q as unit. A 90° turn about z (w = z = 0.7071) on (1, 0, 0): t = (0, 1.414, 0),
        // giving (0, 1, 0).
        return set(x + q.w * tx + q.y * tz - q.z * ty,
                y + q.w * ty + q.z * tx - q.x * tz,
                z + q.w * tz + q.x * ty - q.y * tx);
    }
}
