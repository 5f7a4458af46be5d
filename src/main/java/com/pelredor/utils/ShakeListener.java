/*
 * Turns accelerometer readings into shake callbacks. After resume registers this object with the
 * sensor service, each reading's acceleration magnitude is measured in multiples of gravity. A
 * reading above the threshold fires the listener unless the last accepted shake was within the
 * interval. pause unregisters the object, so resume and pause should follow the host's lifecycle.
 */
package com.pelredor.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the phone: an acceleration of more than SHAKE_FORCE times gravity, at most
 * once per SHAKE_INTERVAL ms.
 */
public class ShakeListener implements SensorEventListener {

	/**
	 * A phone at rest reads about 1 g, so only a jolt stronger than 2.5 times gravity counts.
	 */
	private static final float SHAKE_FORCE = 2.5f;
	private static final long SHAKE_INTERVAL = 1000;

	public interface OnShakeListener {
		public void onShake();
	}

	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private OnShakeListener mShakeListener;
	/**
	 * Wall-clock time of the last accepted shake; starting at 0 lets the first shake through.
	 */
	private long mLastShake = 0;

	/**
	 * Throws UnsupportedOperationException where the phone has no accelerometer.
	 */
	public ShakeListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (mAccelerometer == null) {
			throw new UnsupportedOperationException("No accelerometer");
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	public void resume() {
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public void pause() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Example: values (29.4, 0, 0) give 29.4 / 9.81 ≈ 3.0 g, which passes the 2.5 threshold.
		double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();

		if (force > SHAKE_FORCE && now - mLastShake > SHAKE_INTERVAL) {
			// The interval restarts even when no listener is set.
			mLastShake = now;
			if (mShakeListener != null) {
				mShakeListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
