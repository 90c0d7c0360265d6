/*
 * Keeps one static detector at a time. register() stops any previous one and replaces it without
 * starting it; start() and stop() attach and detach it from the accelerometer; unregister() drops
 * it. Each reading becomes its magnitude in g and reaches the listener only at or above the
 * threshold and outside the pause.
 */
package l0;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the device: an accelerometer reading above THRESHOLD_G times gravity. After
 * a shake, readings are ignored for PAUSE_MS, so one shake gives one onShake.
 */
public final class ShakeDetector implements SensorEventListener {
    public interface ShakeListener {
        void onShake();
    }

    static final float THRESHOLD_G = 2.5f;
    static final long PAUSE_MS = 1000;

    private static ShakeDetector instance;

    private final SensorManager sensorManager;
    private final ShakeListener listener;
    // No shake yet: the first one counts at any time.
    private long lastShakeNanos = -PAUSE_MS * 1_000_000L;

    private ShakeDetector(Context context, ShakeListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    public static void register(Context context, ShakeListener listener) {
        stop();
        instance = new ShakeDetector(context.getApplicationContext(), listener);
    }

    public static void start() {
        // Does nothing before register(), or on a device with no sensor service or no
        // accelerometer.
        if (instance != null && instance.sensorManager != null) {
            Sensor sensor = instance.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                instance.sensorManager.registerListener(instance, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    public static void stop() {
        if (instance != null && instance.sensorManager != null) {
            instance.sensorManager.unregisterListener(instance);
        }
    }

    public static void unregister() {
        stop();
        instance = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by standard gravity gives g units, so a phone lying still reads about 1 g; a
        // reading of (0, 0, 29.4) m/s² gives 29.4 / 9.81 ≈ 3.0 g, which reaches 2.5 and counts.
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        // Event timestamps are in nanoseconds, hence the factor of 1,000,000 on the millisecond
        // pause; a reading 0.6 s after a counted shake is dropped however strong.
        if (gForce < THRESHOLD_G || event.timestamp - lastShakeNanos < PAUSE_MS * 1_000_000L) {
            return;
        }
        lastShakeNanos = event.timestamp;
        listener.onShake();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
