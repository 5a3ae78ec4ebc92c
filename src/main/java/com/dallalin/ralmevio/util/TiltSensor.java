/*
 * Follows device tilt from the accelerometer and magnetometer and turns it into two values: a
 * smoothed tilt amount that grows with changes in acceleration, and an orientation that slowly
 * follows the latest reading. The listener converts each reading into screen-aligned axes in units
 * of gravity and passes it to updateAcceleration. updateOrientation is polled and moves the
 * orientation toward those values. The constructor registers the listener at once, so
 * unregisterSensors has to be called to stop events. The acceleration history and tilt are static,
 * so every instance reads and writes the same values.
 */
package com.dallalin.ralmevio.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import jp.live2d.util.UtSystem;

public class TiltSensor {
  private float[] accelValues = new float[3];
  private float[] magneticValues = new float[3];
  private float[] orientation = new float[3];
  /**
   * These values are shared by all instances: accum values trail the last values, prev values hold
   * the previous reading for change detection, and lastTime marks the previous updateOrientation
   * call.
   */
  private static float accumX = 0.0F;
  private static float accumY = 0.0F;
  private static float accumZ = 0.0F;
  private static float lastX = 0.0F;
  private static float lastY = 0.0F;
  private static float lastZ = 0.0F;
  private static float prevX = 0.0F;
  private static float prevY = 0.0F;
  private static float prevZ = 0.0F;
  private static long lastTime = -1L;
  private static float tilt = 0.0F;
  private final Activity activity;
  private final Sensor accelSensor;
  private final Sensor magneticSensor;
  private SensorManager sensorManager;
  private SensorListener sensorListener = new SensorListener();
  private boolean magneticUpdated;

  public TiltSensor(Activity activity) {
    sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    this.activity = activity;
    // Both sensors must exist; if either is missing, both stay null and registration is skipped,
    // so no updates arrive.
    if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0 && sensorManager
        .getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0) {
      accelSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
      magneticSensor = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0);
    } else {
      accelSensor = null;
      magneticSensor = null;
    }
    registerSensors();
  }

  private float abs(float value) {
    return value > 0 ? value : -value;
  }

  private static int getDisplayRotation(Activity activity) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    TiltSensor.RotationHelper.RotationStrategy rotationStrategy = RotationHelper
        .createStrategy();
    return rotationStrategy.getRotation(display);
  }

  public float getTilt() {
    return tilt;
  }

  public void updateAcceleration(float x, float y, float z) {
    lastX = x;
    lastY = y;
    lastZ = z;
    // Exponential smoothing of the summed change across the three axes: starting at 0, a change
    // totalling 1.0 gives 0.3, and a following unchanged reading decays it to 0.21.
    tilt = tilt * 0.7F + (abs(lastX - prevX) + abs(lastY - prevY) + abs(lastZ - prevZ)) * 0.3F;
    prevX = lastX;
    prevY = lastY;
    prevZ = lastZ;
  }

  public void resetTilt() {
    tilt = 0F;
  }

  public void registerSensors() {
    try {
      if (accelSensor != null && magneticSensor != null) {
        // Both sensors share one listener, which tells their events apart by sensor type.
        sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void unregisterSensors() {
    try {
      sensorManager.unregisterListener(sensorListener);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Moves the accumulated values toward the latest acceleration by at most 0.04 per call
  // and blends them into the orientation depending on the elapsed time.
  public void updateOrientation() {
    final float epsilon = 0.04f;
    float deltaX = lastX - accumX;
    float deltaY = lastY - accumY;
    float deltaZ = lastZ - accumZ;
    deltaX = (deltaX > epsilon) ? epsilon : deltaX;
    deltaX = (deltaX < -epsilon) ? -epsilon : deltaX;
    deltaY = (deltaY > epsilon) ? epsilon : deltaY;
    deltaY = (deltaY < -epsilon) ? -epsilon : deltaY;
    deltaZ = (deltaZ > epsilon) ? epsilon : deltaZ;
    deltaZ = (deltaZ < -epsilon) ? -epsilon : deltaZ;

    accumX += deltaX;
    accumY += deltaY;
    accumZ += deltaZ;

    long curTime = UtSystem.getUserTimeMSec();
    // On the first call lastTime is -1, so diffTime is large and sink reaches the 0.5 cap below.
    long diffTime = curTime - lastTime;
    lastTime = curTime;

    final float FPS = 60.0f;
    // The blend factor scales with elapsed time: at 16 ms it is 0.2 × 16 × 60 / 1000 = 0.192, and
    // from about 42 ms up it is capped at 0.5, so one call moves the orientation at most halfway.
    final float rate = 0.2f * diffTime * FPS / 1000.0f;
    final float sink = (rate > 0.5f) ? (0.5f) : (rate);

    orientation[0] = orientation[0] * (1 - sink) + accumX * (sink);
    orientation[1] = orientation[1] * (1 - sink) + accumY * (sink);
    orientation[2] = orientation[2] * (1 - sink) + accumZ * (sink);
  }

  public float getOrientationX() {
    return orientation[0];
  }

  public float getOrientationY() {
    return orientation[1];
  }

  public float getOrientationZ() {
    return orientation[2];
  }

  private static class RotationHelper {
    private static RotationStrategy createStrategy() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        return new ModernRotation();
      } else {
        return new LegacyRotation();
      }
    }

    private interface RotationStrategy {
      int getRotation(Display display);
    }

    private static class LegacyRotation implements RotationStrategy {
      @SuppressWarnings("deprecation")
      public int getRotation(Display display) {
        // Before FROYO only the older orientation value is available, and any nonzero value is
        // reported as 1, the same number as ROTATION_90.
        return display.getOrientation() == 0 ? 0 : 1;
      }
    }

    private static class ModernRotation implements RotationStrategy {
      public int getRotation(Display display) {
        return display.getRotation();
      }
    }
  }

  private class SensorListener implements SensorEventListener {
    @Override
    public void onSensorChanged(SensorEvent event) {
      float[] rotate = new float[16];
      float[] I = new float[16];

      switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
          accelValues = event.values.clone();
          break;
        case Sensor.TYPE_MAGNETIC_FIELD:
          magneticValues = event.values.clone();
          // A fresh magnetic reading; accelerometer events alone only update accelValues.
          magneticUpdated = true;
          break;
        default:
          break;
      }

      // The work below runs only after a magnetic reading, so accelerometer values are forwarded
      // at the magnetic sensor's rate.
      if (magneticValues == null || accelValues == null || !magneticUpdated)
        return;
      magneticUpdated = false;

      SensorManager.getRotationMatrix(rotate, I, accelValues, magneticValues);

      float azimuth = 0.0f;
      float pitch = 0.0f;
      float roll = 0.0f;

      // map the accelerometer axes to screen axes for the current display rotation
      int dr = TiltSensor.getDisplayRotation(activity);
      if (dr == Surface.ROTATION_0) {
        // Dividing by standard gravity, 9.80665 m/s², gives g units: a device lying flat face up
        // reads about 9.81 on z, which gives an azimuth of -1.
        roll = -accelValues[0] / 9.80665f;
        pitch = -accelValues[1] / 9.80665f;
        azimuth = -accelValues[2] / 9.80665f;
      } else if (dr == Surface.ROTATION_90) {
        // In landscape the device's x and y axes swap roles, and their signs flip so that roll and
        // pitch stay aligned with the screen.
        roll = accelValues[1] / 9.80665f;
        pitch = -accelValues[0] / 9.80665f;
        azimuth = -accelValues[2] / 9.80665f;
      } else if (dr == Surface.ROTATION_180) {
        roll = accelValues[0] / 9.80665f;
        pitch = accelValues[1] / 9.80665f;
        azimuth = -accelValues[2] / 9.80665f;
      } else if (dr == Surface.ROTATION_270) {
        roll = -accelValues[1] / 9.80665f;
        pitch = accelValues[0] / 9.80665f;
        azimuth = -accelValues[2] / 9.80665f;
      }

      // A rotation not matched above leaves all three values at 0.
      TiltSensor.this.updateAcceleration(roll, pitch, azimuth);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
  }
}
