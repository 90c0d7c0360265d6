/*
 * Robolectric test that registers a counting callback with ShakeDetector and sends it synthetic
 * accelerometer events through the shadow SensorManager, checking the count as readings arrive
 * before and after ShakeDetector.stop.
 */
package l0;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    /**
     * Bumped by the callback passed to ShakeDetector.register; JUnit makes a fresh instance per
     * test, so it starts at 0.
     */
    private int shakes;

    private void reading(ShadowSensorManager sensors, float g, long millis) {
        // Readings are given in g and scaled by standard gravity, so 3f is about 29.4 m/s² on the
        // x axis only.
        float value = g * SensorManager.GRAVITY_EARTH;
        // The timestamp is in nanoseconds, as SensorEvent expects: 5_000 ms becomes 5_000_000_000.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{value, 0, 0}).setTimestamp(millis * 1_000_000L).build());
    }

    @Test
    public void aShakeOverTheThresholdCallsOnShakeOnceWithinThePause() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShakeDetector.register(context, () -> shakes++);
        ShakeDetector.start();

        reading(sensors, 1f, 5_000);
        assertEquals(0, shakes);
        reading(sensors, 3f, 5_100);
        reading(sensors, 3.5f, 5_300);
        reading(sensors, 3f, 5_000 + ShakeDetector.PAUSE_MS);
        assertEquals(1, shakes);
        reading(sensors, 3f, 5_100 + ShakeDetector.PAUSE_MS);
        assertEquals(2, shakes);

        ShakeDetector.stop();
        // Once stopped, even a 3 g reading leaves the count at 2.
        reading(sensors, 3f, 9_000);
        assertEquals(2, shakes);
        ShakeDetector.unregister();
    }
}
