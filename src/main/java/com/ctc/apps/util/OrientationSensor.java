/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees and reports it
 * to a listener. start registers for both sensors and allocates the work arrays. onSensorChanged
 * then combines the latest reading of each sensor, and stop unregisters.
 */
package com.ctc.apps.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationSensor implements SensorEventListener {

    private Context context;
    private SensorManager sensorManager;
    private float[] orientation;
    private float[] rotationMatrix;
    private float[] inclinationMatrix;
    private float[] gravity;
    private float[] geomagnetic;
    private float lastAzimuth;
    private OrientationListener listener;

    public OrientationSensor(Context context) {
        this.context = context;
    }

    public void start() {
        // If the device has no sensor service, nothing is registered and stop does nothing.
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            orientation = new float[3];
            gravity = new float[3];
            rotationMatrix = new float[9];
            inclinationMatrix = new float[9];
            geomagnetic = new float[3];
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // The field now refers to the event's own values array instead of copying it, which
            // replaces the array allocated in start.
            geomagnetic = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values;
        }

        if (geomagnetic != null && gravity != null) {
            boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                    gravity, geomagnetic);
            if (success) {
                SensorManager.getOrientation(rotationMatrix, orientation);
                // Converts radians to degrees: an orientation[0] of π/2 gives 90, and the range is
                // -180 to 180.
                float azimuth = (float) (180 * orientation[0] / Math.PI);
                float delta = Math.abs(azimuth - lastAzimuth);
                // A change of 1 degree or less is not reported. It is compared with the previous
                // reading, not with the last reported one.
                if (delta > 1) {
                    if (listener != null) {
                        listener.onAzimuthChanged(azimuth);
                    }
                }
                lastAzimuth = azimuth;
            }
        }
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    public interface OrientationListener {
        void onAzimuthChanged(float azimuth);
    }

}
