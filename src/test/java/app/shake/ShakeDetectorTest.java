/*
 * Feeds accelerometer events that vary only in x (y 0, z 9.8) straight into
 * ShakeDetector.onSensorChanged, and counts calls to its listener.
 */
package app.shake;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The shake that sends a shooting star. */
@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    private static SensorEvent acceleration(float x) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, 0, 9.8f}).build();
    }

    @Test
    public void aHardShakeWhileEnabledBumpsOncePerFiveSeconds() {
        ShakeDetector detector = new ShakeDetector();
        int[] bumps = {0};
        detector.listener = () -> bumps[0]++;

        detector.onSensorChanged(acceleration(25));
        detector.setEnabled(true);
        detector.onSensorChanged(acceleration(5));
        detector.onSensorChanged(acceleration(25));
        detector.onSensorChanged(acceleration(25));

        // One bump: the reading of 25 before setEnabled is ignored, 5 is too weak, and the second
        // 25 comes within five seconds of the first.
        assertEquals(1, bumps[0]);
    }
}
