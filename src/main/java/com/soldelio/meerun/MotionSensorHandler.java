/*
 * Connects the motion sensor service to native code. start launches MotionSensorService with the
 * requested sensors and registers a receiver for its step, step count and pressure broadcasts,
 * which the inner receiver turns into calls of the two native callbacks. m_started makes start and
 * stop each act once per cycle, while every start resets the step counters. Sensor availability is
 * read once in the constructor.
 */
package com.soldelio.meerun;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;

public class MotionSensorHandler {

    private StepReceiver m_stepReceiver;
    private final Activity m_activity;
    private final long m_cppId;
    private boolean m_started = false;
    /**
     * Number of single-step broadcasts received since the last start.
     */
    private int m_numSteps = 0;
    /**
     * Offset subtracted from the cumulative step counter; -1 means no count has arrived since the
     * last start.
     */
    private int m_stepCounterOffset = 0;
    private final boolean m_hasHardwarePedometer;
    private final boolean m_hasBarometer;

    public MotionSensorHandler(Activity activity, long cppId)
    {
        m_activity = activity;
        m_cppId = cppId;
        SensorManager sensorManager = (SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE);
        // Always false, so getPedometerType reports the accelerometer type.
        m_hasHardwarePedometer = false;
        // True when the sensor manager lists at least one pressure sensor.
        m_hasBarometer = !sensorManager.getSensorList(Sensor.TYPE_PRESSURE).isEmpty();
    }

    public final long getCppId()
    {
        return m_cppId;
    }

    public final boolean hasHardwarePedometer()
    {
        return m_hasHardwarePedometer;
    }

    public final boolean hasBarometer()
    {
        return m_hasBarometer;
    }

    public final String getPedometerType()
    {
        return hasHardwarePedometer() ? "AndroidMotionCoprocessor" : "AndroidAccelerometer";
    }

    public void start(boolean withPedometer, boolean withBarometer)
    {
        System.out.println("JAVA PEDOMETERHANDLER START");

        // Counters are reset even when already started, so a second start restarts counting
        // without restarting the service or the receiver.
        m_numSteps = 0;
        m_stepCounterOffset = -1;

        if (!m_started)
        {
            m_started = true;

            // Start pedometer service
            Intent pedometerService = new Intent(m_activity, MotionSensorService.class);
            pedometerService.putExtra(MotionSensorService.WITH_PEDOMETER_EXTRA, withPedometer);
            pedometerService.putExtra(MotionSensorService.WITH_BAROMETER_EXTRA, withBarometer);
            // The service reads both flags in its onStartCommand.
            m_activity.startService(pedometerService);

            m_stepReceiver = new StepReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MotionSensorService.STEP_INTENT);
            intentFilter.addAction(MotionSensorService.STEP_COUNT_INTENT);
            intentFilter.addAction(MotionSensorService.PRESSURE_INTENT);
            // Registered on the activity, so stop must unregister it on the same activity.
            m_activity.registerReceiver(m_stepReceiver, intentFilter);
        }
    }

    public void stop()
    {
        System.out.println("JAVA PEDOMETERHANDLER STOP");

        if (m_started)
        {
            m_started = false;
            m_activity.unregisterReceiver(m_stepReceiver);
            m_stepReceiver = null;

            // Stop the pedometer service
            Intent pedometerService = new Intent(m_activity, MotionSensorService.class);
            m_activity.stopService(pedometerService);
        }
    }

    /** Step callback */
    public native void onStepCountChanged(int numSteps);

    public native void onPressureChanged(float pressure, boolean highAccuracy);

    private class StepReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(MotionSensorService.STEP_INTENT))
            {
                // Each step broadcast carries no data and counts as one step.
                m_numSteps += 1;
                onStepCountChanged(m_numSteps);
            }
            else if (intent.getAction().equals(MotionSensorService.STEP_COUNT_INTENT))
            {
                int stepsSinceReboot = intent.getIntExtra(MotionSensorService.STEP_COUNT_EXTRA, -1);
                // The first count after start becomes the offset: counts 5000 then 5012 give 0
                // then 12. A missing extra reads as -1, which keeps the offset negative and yields
                // 0.
                if (m_stepCounterOffset < 0)
                {
                    m_stepCounterOffset = stepsSinceReboot;
                }
                int numSteps = stepsSinceReboot - m_stepCounterOffset;
                onStepCountChanged(numSteps);
            }
            else if (intent.getAction().equals(MotionSensorService.PRESSURE_INTENT))
            {
                // A missing extra yields -100000 as the pressure.
                float pressure = intent.getFloatExtra(MotionSensorService.PRESSURE_HPA_EXTRA, -100000f);
                boolean highAccuracy = intent.getBooleanExtra(MotionSensorService.PRESSURE_HIGH_ACCURACY_EXTRA, false);
                onPressureChanged(pressure, highAccuracy);
            }
        }
    }
}
