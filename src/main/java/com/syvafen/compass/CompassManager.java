/*
 * Fuses accelerometer, gyroscope and magnetometer readings into a device orientation and compass,
 * magnetic and true headings, and reports each update to registered CompassListener objects.
 * Sensor callbacks store offset-corrected samples, and any event arriving more than a millisecond
 * after the previous one first runs updateOrientation, which blends the gyro-integrated rotation
 * toward an accelerometer/magnetometer estimate. Level, vertical and magnetic-field calibration
 * modes adjust the offsets from live samples. Offsets and the deviation table are persisted in
 * default SharedPreferences through loadSettings and saveSettings. Location updates supply the
 * declination.
 */
package com.syvafen.compass;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.Surface;

import util.Quaternion;
import util.AppUtils;
import util.Vector3;
import util.DeviationTable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * onSensorChanged and setAttitude share this object's monitor, so listener callbacks from
 * updateOrientation run while that lock is held.
 */
public class CompassManager implements SensorService.LocationListener, SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener {

	Context context;
	private ArrayList<CompassListener> listeners = new ArrayList<CompassListener>();
	private SensorManager sensorManager;
	private long lastTimestamp;
	private Sensor accelSensor, gyroSensor, magSensor;
	private boolean running;

    /**
     * Latest accelerometer sample (m/s^2), offset-corrected
     */
    private Vector3 accelSample = new Vector3(0f, 0f, 0f);
	
    /**
     * Latest sample of angular velocity values (rad/s) on x, y and z axes
     */
    private Vector3 gyroSample = new Vector3(0f, 0f, 0f);
    
    /**
     * Latest sample of magnetic values on x, y and z axes, offset-corrected
     */
    public Vector3 magSample = new Vector3(0f, 0f, 0f);
    
    /**
     * Time constant in seconds for the complementary filter; updateOrientation blends by dt /
     * filterRatio each step.
     */
    private float filterRatio = 1.0f;
    private boolean gyroEnabled = true;
    /**
     * 0 means no calibration, 1 levels the X/Y accelerometer offsets and 2 levels the Z offset;
     * stopCalibration returns it to 0.
     */
    private int calibrationMode = 0;
    
    /**
     * True if magnetic field is currently being sampled
     */
    private boolean fieldSampling = false;

    /**
     * Progress value during a field sampling process
     */
    int sampleProgress;
    
    /**
     * Actual sample being collected during a field sampling process
     */
    int sampleIndex;
    
    /**
     * Array for storing field samples during a field sampling process
     */
    float[][] fieldSamples;
    
    /**
     * Offset that must be applied to accelerometer values
     */
	private float[] accelOffset = new float[] { 0, 0, 0 };

    /**
     * Offset that must be applied to magnetic sensor values
     */
    private float[] magOffset = new float[] { 0, 0, 0 };

    /**
     * Magnetic field strength warning threshold, in percent
     */
    private int fieldWarningThreshold = 20;

    /**
     * Local geomagnetic field
     */
    private GeomagneticField magneticField;

    /**
     * Pitch of the device, in degrees
     */
    float pitch;

    /**
     * Roll of the device, in degrees
     */
    float roll;

    /**
     * Screen rotation, in degrees
     */
    int screenRotation;

    private float compassHeading;

    /**
     * magneticHeading plus declination, in degrees within [0, 360).
     */
    public float trueHeading;

    /**
     * compassHeading plus the deviation-table correction, in degrees within [0, 360).
     */
    private float magneticHeading;

    boolean fieldWarning;

    SharedPreferences prefs;

    /**
     * Scratch vectors and quaternions are reused on every update so no objects are allocated per
     * sensor sample; gyroDelta is the running fused orientation carried between updates.
     */
    Vector3 gravityScratch = new Vector3();
    Vector3 eastScratch = new Vector3();
    Vector3 northScratch = new Vector3();
    Quaternion accelQuat = new Quaternion(1, 0, 0, 0);
	Quaternion deltaQuat = new Quaternion(1, 0, 0, 0);
	Quaternion gyroDelta = new Quaternion(1, 0, 0, 0);
	Quaternion fusedQuat = new Quaternion(1, 0, 0, 0);
	Quaternion attitude = new Quaternion(1, 0, 0, 0);
	Quaternion tiltQuat = new Quaternion(1, 0, 0, 0);
	Quaternion gyroRotation = new Quaternion(1, 0, 0, 0);
    float declination = 0, deviation = 0;
    DeviationTable deviationTable = new DeviationTable();
    Quaternion declinationQuat = new Quaternion(1, 0, 0, 0);
    Quaternion deviationQuat = new Quaternion(1, 0, 0, 0);
    final Vector3 worldUp = new Vector3(0.0f, 1.0f, 0.0f);
    final Vector3 deviceAxis = new Vector3(0f, 0f, -1.0f);
    Vector3 screenAxis = new Vector3(0.0f, 1.0f, 0.0f);
    Quaternion tiltRotation = new Quaternion(1, 0, 0, 0);
    final Vector3 northVector = new Vector3();
    final Vector3 upVector = new Vector3();
    final Vector3 gyroScratch = new Vector3();

    /**
     * Constructor
     * @param context the application context
     */
    public CompassManager(Context context) {
		this.context = context;
		attitude.setIdentity();
		declinationQuat.setIdentity();
		// Settings are loaded before any sensor registration so the first samples already use the
		// stored offsets.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		loadSettings();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	public void addListener(CompassListener listener) {
		// Removing first keeps each listener registered once; re-adding moves it to the end of the
		// notification order.
		listeners.remove(listener);
		listeners.add(listener);
	}

    public void commitDeviation() {
        // Records the current pitch, roll, compassHeading and screen rotation, then persists the
        // table.
        deviationTable.addEntry(pitch, roll, compassHeading, screenRotation);
        saveSettings();
    }

    public void stopCollecting() {
    	// Ends collection without fitting a sphere, so magOffset stays as it was.
    	fieldSampling = false;
    }

    public boolean stop() {
		if (!running)
			return true;
		running = false;
		sensorManager.unregisterListener(this);
		return true;
	}

	public boolean start() {
		if (running)
			return true;
		// Set before registering so a second call is a no-op; if registration throws, stop()
		// clears it again and unregisters.
		running = true;
		try {
			// Converts updates per second to a microsecond period with 10 ms subtracted; for the
			// default 30, 1000/30 = 33, minus 10 gives 23000 µs.
			int updateRate = ((int) (1000f / prefs.getFloat("compassUpdateRate", 30f)) - 10) * 1000;
			filterRatio = prefs.getFloat("compassFilterRatio", 0.55f);
			gyroEnabled = prefs.getBoolean("enableGyro", true);
			try {
				fieldWarningThreshold = Integer.parseInt(prefs.getString("fieldStrengthWarningThreshold", "20"));
			} catch (Exception e) {
				fieldWarningThreshold = 20;
			}
			// Periods of 200 ms or more use the SENSOR_DELAY_NORMAL constant and periods under 10
			// ms use SENSOR_DELAY_FASTEST; a rate of 100 gives 0 µs and so FASTEST.
			if (updateRate >= 200000) updateRate = SensorManager.SENSOR_DELAY_NORMAL;
			else if (updateRate < 10000) updateRate = SensorManager.SENSOR_DELAY_FASTEST;
			sensorManager.registerListener(this, accelSensor, updateRate);
			sensorManager.registerListener(this, magSensor, updateRate);
			sensorManager.registerListener(this, gyroSensor, updateRate);
			return true;
		} catch (Exception e) {
			stop();
			return false;
		}
	}

    public void setAttitude(float[] rotationMatrix) {
        // Locks on the same monitor as onSensorChanged. Writes the attitude into the renderer's
        // view matrix.
        synchronized (this) {
            attitude.toMatrix(rotationMatrix);
        }
    }

	public void loadSettings() {
		try {
			// An empty or malformed stored string makes JSONArray throw, which is swallowed and
			// leaves the table unchanged.
			deviationTable.fromJson(new JSONArray(prefs.getString("DeviationTable", "")));
		} catch (Exception e) { }
		accelOffset[0] = prefs.getFloat("AccOfsX", 0f);
		accelOffset[1] = prefs.getFloat("AccOfsY", 0f);
		accelOffset[2] = prefs.getFloat("AccOfsZ", 0f);
		magOffset[0] = prefs.getFloat("MagOfsX", 0f);
		magOffset[1] = prefs.getFloat("MagOfsY", 0f);
		magOffset[2] = prefs.getFloat("MagOfsZ", 0f);
	}
	
	public void removeListener(CompassListener listener) {
		listeners.remove(listener);
	}

	public void resetAccelXYOffset() {
		accelOffset[0] = 0f;
        accelOffset[1] = 0f;
		saveSettings();

	}

	@Override
	public void onLocationUpdated(SensorService source) {
		Location location = source.getLocation();
		if (location == null) return;
		// The model is evaluated at the location's coordinates and the current time, then only its
		// declination is kept here; updateOrientation also reads its field strength.
		magneticField = new GeomagneticField(
				(float) location.getLatitude(),
				(float) location.getLongitude(),
				(float) location.getAltitude(),
				System.currentTimeMillis());
		setDeclination(magneticField.getDeclination());
	}

	@Override
	public void onStatusChanged() { }

	public void resetAccelZOffset() {
		accelOffset[2] = 0f;
		saveSettings();
	}

	public void resetDeviationTable() {
		deviationTable.clear();
		saveSettings();
	}

	public void resetMagOffset() {
		magOffset[0] = 0f;
		magOffset[1] = 0f;
		magOffset[2] = 0f;
		saveSettings();
	}

	public void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        try {
			// A JSON failure skips the table but the offsets below are still written.
			editor.putString("DeviationTable", deviationTable.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putFloat("AccOfsX", accelOffset[0]);
		editor.putFloat("AccOfsY", accelOffset[1]);
		editor.putFloat("AccOfsZ", accelOffset[2]);
		editor.putFloat("MagOfsX", magOffset[0]);
		editor.putFloat("MagOfsY", magOffset[1]);
		editor.putFloat("MagOfsZ", magOffset[2]);
		// commit writes synchronously, so this blocks the caller until the preferences are stored.
		editor.commit();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }	

	@Override
	public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            // Nanosecond timestamps are shared across all three sensors; the first event after
            // construction yields a large dt, which updateOrientation clamps to a full blend.
            float dt = (event.timestamp - lastTimestamp) / 1000000000f;
            lastTimestamp = event.timestamp;
            if (dt > 0.001) updateOrientation(dt); // don't update more frequently than 1K times per second
            if (event.sensor == accelSensor) {
                switch (calibrationMode) {
                    // Level calibration: only when Z exceeds both X and Y by five times (device
                    // flat) are the X/Y offsets smoothed toward the raw readings, 10 % per sample.
                    case 1:
                        float x = Math.abs(event.values[0]);
                        float y = Math.abs(event.values[1]);
                        float z = Math.abs(event.values[2]);
                        if (z > x * 5 && z > y * 5) {
                            accelOffset[0] = (float) (accelOffset[0] * 0.9) + event.values[0] * 0.1f;
                            accelOffset[1] = (float) (accelOffset[1] * 0.9) + event.values[1] * 0.1f;
                        }
                        break;
                    // Vertical calibration: when X or Y exceeds Z (device upright), the Z offset
                    // is smoothed toward raw Z the same way.
                    case 2:
                        x = Math.abs(event.values[0]);
                        y = Math.abs(event.values[1]);
                        z = Math.abs(event.values[2]);
                        if (x > z || y > z) {
                            accelOffset[2] = (float) (accelOffset[2] * 0.9) + event.values[2] * 0.1f;
                        }
                        break;
                }
                accelSample.x = event.values[0] - accelOffset[0];
                accelSample.y = event.values[1] - accelOffset[1];
                accelSample.z = event.values[2] - accelOffset[2];
            } else if (event.sensor == gyroSensor) {
                gyroSample.x = event.values[0];
                gyroSample.y = event.values[1];
                gyroSample.z = event.values[2];
            } else if (event.sensor == magSensor) {
                if (fieldSampling) {
                    // sampleIndex starts at -900, so the first 900 events are counted but not
                    // stored, giving progress 0–50; the next 900 fill the array, giving 50–100.
                    if (sampleIndex < fieldSamples.length) {
                        if (sampleIndex >= 0) {
                            fieldSamples[sampleIndex][0] = event.values[0];
                            fieldSamples[sampleIndex][1] = event.values[1];
                            fieldSamples[sampleIndex][2] = event.values[2];
                        }
                        sampleIndex++;
                        // Integer division truncates toward zero; at sampleIndex -450 this gives
                        // 50 + (-25) = 25, at 0 it gives 50, at 900 it gives 100.
                        int p = 50 + 50 * sampleIndex / fieldSamples.length;
                        if (p != sampleProgress) {
                            sampleProgress = p;
                            for (CompassListener compassListener : listeners) {
                                compassListener.onFieldSamplingProgress(sampleProgress);
                            }
                        }
                    } else {
                        // Runs on the first magnetic event after the array is full, then clears
                        // fieldSampling so it fires only once.
                        finishFieldSampling();
                        for (CompassListener compassListener : listeners) {
                            compassListener.onFieldSamplingDone();
                        }
                    }
                }
                // The corrected sample is always updated, including during field sampling, where
                // the offset may change once finishFieldSampling sets it.
                magSample.x = event.values[0] - magOffset[0];
                magSample.y = event.values[1] - magOffset[1];
                magSample.z = event.values[2] - magOffset[2];
            }
        }
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("compassFilterRatio")) filterRatio = sharedPreferences.getFloat(key, 0.55f);
		else if (key.equals("enableGyro")) gyroEnabled = sharedPreferences.getBoolean(key, true);
		else if (key.equals("fieldStrengthWarningThreshold")) {
			try {
				// A non-numeric value falls back to 20 %; a value of 0 or below turns the field
				// warning off in updateOrientation.
				fieldWarningThreshold = Integer.parseInt(prefs.getString("fieldStrengthWarningThreshold", "20"));
			} catch (Exception e) {
				fieldWarningThreshold = 20;
			}
		}
	}

	public void setDeclination(float declination) {
		this.declination = declination;
        // Rotation about Z by minus the declination, converted from degrees to radians; the
        // argument order is angle, then axis x, y, z.
        declinationQuat.setFromAxisAngle(-declination * (float) Math.PI / 180f, 0.0f, 0.0f, 1.0f);
	}

	public void setScreenRotation(int screenRotation) {
        switch (screenRotation) {
            case Surface.ROTATION_0:
                this.screenRotation = 0;
                // screenAxis is the device axis pointing to the top of the displayed screen;
                // updateOrientation rotates it to derive the heading. Unknown rotation values
                // leave the previous state.
                screenAxis = new Vector3(0.0f, 1.0f, 0.0f);
                break;
            case Surface.ROTATION_90:
                this.screenRotation = 90;
                screenAxis = new Vector3(1.0f, 0.0f, 0.0f);
                break;
            case Surface.ROTATION_180:
                this.screenRotation = 180;
                screenAxis = new Vector3(0.0f, -1.0f, 0.0f);
                break;
            case Surface.ROTATION_270:
                this.screenRotation = 270;
                screenAxis = new Vector3(-1.0f, 0.0f, 0.0f);
                break;
        }
    }

    public void beginLevelCalibration() {
        calibrationMode = 1;
    }

    public void beginVerticalCalibration() {
        calibrationMode = 2;
    }

    public void startFieldSampling() {
        // 900 warm-up events are skipped before 900 samples are kept; see onSensorChanged.
        fieldSamples = new float[900][3];
        sampleIndex = -fieldSamples.length;
        fieldSampling = true;
    }

    public void stopCalibration() {
        calibrationMode = 0;
        // Persists the offsets smoothed during level or vertical calibration.
        saveSettings();
    }

    public interface CompassListener {
		void onFieldSamplingDone();
		void onFieldSamplingProgress(int percent);
		void onOrientationUpdated(CompassManager compass);
	}

    public void finishFieldSampling() {
        fieldSampling = false;
        float[] radius = new float[3], center = new float[3];
        // Only when the fit succeeds does the center it fills become the new offset; the result is
        // not saved here, so saveSettings must be called to keep it.
        if (AppUtils.fitSphere(fieldSamples, radius, center)) {
            magOffset[0] = center[0];
            magOffset[1] = center[1];
            magOffset[2] = center[2];
        }
    }

    public void updateOrientation(float dt) {
		if (magneticField != null && fieldWarningThreshold > 0) {
			// getFieldStrength is in nanotesla; dividing by 1000 gives microtesla like the sensor.
			// For 50000 nT and a 20 % threshold, a warning is raised when the sample magnitude
			// differs from 50 by more than 10.
			float fieldStrength = magneticField.getFieldStrength() / 1000f;
			fieldWarning = Math.abs(magSample.length() - fieldStrength) > fieldStrength * fieldWarningThreshold / 100f;
		} else fieldWarning = false;
        gravityScratch.set(accelSample).normalize();
        // East is magnetic field crossed with gravity, and north is gravity crossed with east,
        // giving the three axes of the absolute estimate from accelerometer and magnetometer
        // alone.
        eastScratch.set(magSample).cross(gravityScratch).normalize();
        northScratch.set(gravityScratch).cross(eastScratch);
        accelQuat.setFromAxes(eastScratch, northScratch, gravityScratch);
        deltaQuat.set(accelQuat);
        if (gyroEnabled) {
            float gyroLength = gyroSample.length();
            // Skips near-zero rotation rates so the axis normalisation never divides by about
            // zero.
            if (gyroLength > 0.00001f) {
                gyroScratch.set(gyroSample).scale(1f / gyroLength);
                // Rotation angle is rate times elapsed time about the unit axis, accumulated into
                // the running orientation.
                gyroRotation.setFromAngleAndAxis(gyroLength * dt, gyroScratch);
                gyroDelta.multiply(gyroRotation);
            }
        }
        // Larger steps pull harder toward the absolute estimate; with dt 0.02 s and ratio 0.55, k
        // is about 0.036, and k never exceeds 1.
        float k = Math.min(dt / filterRatio, 1.0f);
        gyroDelta.slerp(deltaQuat, k);
        upVector.set(screenAxis).rotate(gyroDelta);
        northVector.set(deviceAxis).rotate(gyroDelta);
        // atan2 gives -180..180 degrees, shifted into [0, 360): -90 becomes 270. NaN from
        // degenerate vectors is mapped to 0 below.
        compassHeading = ((float) Math.atan2(upVector.x * -northVector.z + northVector.x * upVector.z, upVector.y * -northVector.z + northVector.y * upVector.z) / (float) Math.PI * 180f + 360f) % 360f;
        if (Float.isNaN(compassHeading)) compassHeading = 0f;
        // pitch and roll here are from the previous update, because they are recomputed only
        // further down.
        deviation = deviationTable.getDeviation(pitch, roll, compassHeading, screenRotation);
        deviationQuat.setFromAxisAngle(-deviation / 180f * (float) Math.PI, 0.0f, 0.0f, 1.0f);
        magneticHeading = (compassHeading + deviation + 360f) % 360f;
        fusedQuat.set(gyroDelta);
        fusedQuat.premultiply(deviationQuat);
        // For compass 350, deviation 5 and declination 10: magnetic 355, true 365 % 360 = 5.
        trueHeading = (magneticHeading + declination + 360f) % 360f;
        attitude.set(fusedQuat);
		attitude.premultiply(declinationQuat);
		// A quarter turn about Y is appended so the quaternion's angle, minus 90 degrees, yields
		// roll.
		tiltRotation.setFromAxisAngle((float) Math.PI / 2f, 0.0f, 1.0f, 0.0f);
		tiltQuat.set(attitude);
		tiltQuat.multiply(tiltRotation);
        roll = tiltQuat.getAngle() * 180f / (float) Math.PI - 90f;
        northVector.set(deviceAxis).rotate(attitude);
        pitch = (float) Math.asin(northVector.z) * 180f / (float) Math.PI;
        // asin returns NaN when rounding pushes z beyond ±1, so pitch is pinned to ±90 by sign.
        if (Float.isNaN(pitch)) pitch = northVector.z > 0f ? 90f : -90f;
		// Indexed loop calls every listener while the monitor from onSensorChanged is held.
		for (int i = 0; i < listeners.size(); i++) listeners.get(i).onOrientationUpdated(this);
	}
    
}
