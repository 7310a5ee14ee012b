package app.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.auth.AppLogger;

/**
 * Reports a shake to the listener while enabled, at most once per 5 seconds.
 */
public class ShakeDetector implements SensorEventListener {
    public static final String TAG = ShakeDetector.class.getSimpleName();
    static {
        AppLogger.enableTag(TAG);
    }
    public boolean enabled = false;

    public long lastBumpTime;

    // Listener que publica el bump.
    public interface BumpListener {
        public void onBump();
    }

    public BumpListener listener;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // No. Solo nos interesa el acelerómetro.
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!enabled) return;

        // Solo procesamos el evento, si es un evento del acelerómetro.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        // En la superficie terrestre la gravedad es g = 9,806 65 m/s².

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Si la aceleración total restando la aceleración de la gravedad
        // es mayor que 10, debe ser un BUMP, o mejor dicho un shake,
        // una sacudida.
        double acceleration = Math.sqrt(Math.pow(x,2) + Math.pow(y,2) + Math.pow(z,2)) -
                SensorManager.GRAVITY_EARTH;;

        AppLogger.debug(TAG,"acceleration "+acceleration);

        if (acceleration > 10) {
            long currentTime = System.currentTimeMillis();
            // lastBumpTime starts at 0, so the first shake always passes the 5000 ms gap.
            if (currentTime - lastBumpTime > 5000) {
                AppLogger.debug(TAG,"BUMP RECEIVED "+listener);
                // The time is recorded even with no listener, so shakes inside the next 5 s are
                // dropped.
                lastBumpTime = System.currentTimeMillis();
                // disparo un evento de un bump.
                if (listener != null) {
                    listener.onBump();
                }
            }
        }
    }
}
