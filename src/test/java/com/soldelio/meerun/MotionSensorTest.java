package com.soldelio.meerun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MotionSensorTest
{
    private final Activity m_activity = Robolectric.buildActivity(MeeRunActivity.class).setup().get();
    private final SensorManager m_sensorManager = (SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE);
    private final ShadowSensorManager m_sensors = shadowOf(m_sensorManager);
    private final Sensor m_accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor m_barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
    private final List<Integer> m_steps = new ArrayList<>();
    private final List<String> m_pressures = new ArrayList<>();
    private MotionSensorHandler m_handler;
    private long m_timeNs = 0;

    @Before
    public void addSensors()
    {
        m_sensors.addSensor(m_accelerometer);
        m_sensors.addSensor(m_barometer);
        m_handler = new MotionSensorHandler(m_activity, 5) {
            @Override public void onStepCountChanged(int numSteps) { m_steps.add(numSteps); }
            @Override public void onPressureChanged(float pressure, boolean highAccuracy) { m_pressures.add(pressure + "/" + highAccuracy); }
        };
    }

    private ServiceController<MotionSensorService> startService()
    {
        m_handler.start(true, true);
        Intent intent = shadowOf(m_activity.getApplication()).getNextStartedService();
        return Robolectric.buildService(MotionSensorService.class, intent).create().startCommand(0, 1);
    }

    // Samples at 100 Hz; a swing of 3 m/s² at 2 Hz is walking, none is lying still.
    private void move(float seconds, float swing)
    {
        for (int i = 0; i < seconds * 100; i++, m_timeNs += 10000000L) {
            float z = SensorManager.GRAVITY_EARTH + swing * (float) Math.sin(2 * Math.PI * 2 * m_timeNs / 1e9);
            m_sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(m_accelerometer)
                    .setValues(new float[] { 0.3f, 0.2f, z }).setTimestamp(m_timeNs).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressure(float hpa, int accuracy)
    {
        m_sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(m_barometer)
                .setValues(new float[] { hpa }).setAccuracy(accuracy).setTimestamp(m_timeNs).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void walkingCountsStepsAndSecondStartResetsTheCount()
    {
        startService();
        move(2, 0);
        assertTrue(m_steps.isEmpty());

        move(5, 3);
        assertTrue("steps: " + m_steps, m_steps.size() >= 9 && m_steps.size() <= 11);
        for (int i = 0; i < m_steps.size(); i++) {
            assertEquals(i + 1, (int) m_steps.get(i));
        }

        m_steps.clear();
        m_handler.start(true, true);
        move(1, 3);
        assertEquals(Arrays.asList(1, 2), m_steps.subList(0, 2));
    }

    @Test
    public void pressureOfMediumOrHighAccuracyIsReported()
    {
        assertTrue(m_handler.hasBarometer());
        assertEquals("AndroidAccelerometer", m_handler.getPedometerType());
        startService();
        pressure(1013.5f, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        pressure(1012.0f, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        pressure(1011.25f, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(Arrays.asList("1013.5/false", "1011.25/true"), m_pressures);
        assertTrue(m_steps.isEmpty());
    }

    @Test
    public void secondStartKeepsOneWakeLockAndOnlyTheRequestedSensors()
    {
        ServiceController<MotionSensorService> controller = startService();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        controller.withIntent(new Intent(m_activity, MotionSensorService.class)
                .putExtra(MotionSensorService.WITH_BAROMETER_EXTRA, true)).startCommand(0, 2);
        assertFalse(m_sensors.hasListener(controller.get(), m_accelerometer));
        assertTrue(m_sensors.hasListener(controller.get(), m_barometer));

        controller.destroy();
        assertFalse(first.isHeld());
    }

    @Test
    public void screenChangesReregisterAndStopReleasesEverything()
    {
        ServiceController<MotionSensorService> controller = startService();
        MotionSensorService service = controller.get();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        m_activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(m_sensors.hasListener(service, m_accelerometer));
        assertTrue(m_sensors.hasListener(service, m_barometer));
        wakeLock.release();
        m_activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wakeLock.isHeld());
        move(2, 3);
        assertFalse(m_steps.isEmpty());

        m_handler.stop();
        assertEquals(MotionSensorService.class.getName(),
                shadowOf(m_activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertFalse(wakeLock.isHeld());
        assertFalse(m_sensors.hasListener(service));
        m_steps.clear();
        m_activity.sendBroadcast(new Intent(MotionSensorService.STEP_INTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m_steps.isEmpty());
    }
}
