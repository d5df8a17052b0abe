// Stand-in for the parallax-layer-layout library's SensorTranslationUpdater (no registry serves it), written from its
// callers: listens to the rotation-vector sensor while registered and hands the device's tilt (relative to the pose
// it had at the first reading) to the subscribed ParallaxLayerLayout as x/y translations from -1 to 1.
package com.schibsted.spain.parallaxlayerlayout;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorTranslationUpdater implements ParallaxLayerLayout.TranslationUpdater, SensorEventListener {
    // tilt (radians) that moves the layers their full offset
    public static final float MAX_TILT = (float) Math.toRadians(30);

    public SensorManager mSensorManager;
    public Sensor mSensor;
    public ParallaxLayerLayout mParent = null;
    public float[] mRotationMatrix = new float[9];
    public float[] mOrientation = new float[3];
    public float[] mNeutral = null;
    public float[] mTranslation = new float[2];

    public SensorTranslationUpdater(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void registerSensorManager() {
        mNeutral = null;
        if (mSensor != null)
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void unregisterSensorManager() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void subscribe(ParallaxLayerLayout parent) {
        mParent = parent;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR)
            return;

        SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
        SensorManager.getOrientation(mRotationMatrix, mOrientation);

        // orientation[1] = pitch, orientation[2] = roll
        if (mNeutral == null)
            mNeutral = new float[]{mOrientation[1], mOrientation[2]};

        mTranslation[0] = limit((mOrientation[2] - mNeutral[1]) / MAX_TILT);
        mTranslation[1] = limit((mOrientation[1] - mNeutral[0]) / MAX_TILT);

        if (mParent != null)
            mParent.updateTranslations(mTranslation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static float limit(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }
}
