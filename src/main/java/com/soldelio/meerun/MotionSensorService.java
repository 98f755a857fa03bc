/*
 * Runs in the background. onStartCommand picks the accelerometer and/or the barometer from the
 * intent extras, and their sensor events become broadcasts that MotionSensorHandler receives.
 * Accelerometer samples go through SimpleStepDetector, which reports each detected step back
 * through step(); step counter and pressure events are sent directly. A partial wake lock is held
 * from start until onDestroy. Screen on and off events re-register the sensor listeners at once
 * and again five seconds later, through s_instance, which points at the running service.
 */
package com.soldelio.meerun;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.google.android.apps.simplepedometer.SimpleStepDetector;
import com.google.android.apps.simplepedometer.StepListener;

public class MotionSensorService extends Service implements SensorEventListener, StepListener {

    /**
     * Action and extra names shared with MotionSensorHandler, which filters on the three actions
     * and reads the extras, so both sides must keep the same strings.
     */
    public static final String STEP_INTENT = "com.soldelio.MeeRun.Step";
    public static final String STEP_COUNT_INTENT = "com.soldelio.MeeRun.StepCount";
    public static final String PRESSURE_INTENT = "com.soldelio.MeeRun.Pressure";
    public static final String STEP_COUNT_EXTRA = "com.soldelio.MeeRun.StepCount";
    public static final String PRESSURE_HPA_EXTRA = "com.soldelio.MeeRun.Pressure.hPa";
    public static final String PRESSURE_HIGH_ACCURACY_EXTRA = "com.soldelio.MeeRun.Pressure.highAccuracy";
    public static final String WITH_PEDOMETER_EXTRA = "com.soldelio.MeeRun.WithPedometer";
    public static final String WITH_BAROMETER_EXTRA = "com.soldelio.MeeRun.WithBarometer";
    /**
     * Delay in milliseconds before the second listener restart, as passed to postDelayed.
     */
    private static final int SCREEN_OFF_RECEIVER_DELAY = 5000;

    /**
     * Set on each start and cleared in onDestroy; restartListener uses it, so a delayed restart
     * after destroy does nothing.
     */
    private static MotionSensorService s_instance = null;

    private SensorManager m_sensorManager = null;
    private Sensor m_accelerometer = null;
    private Sensor m_stepCounter = null;
    private Sensor m_barometer = null;
    private SimpleStepDetector m_simpleStepDetector = null;
    private boolean m_hasHardwareStepDetector = false;
    private PowerManager.WakeLock m_wakeLock = null;

    @Override
    public void onCreate()
    {
        System.out.println("JAVA PEDOMETERSERVICE CREATED");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        System.out.println("JAVA PEDOMETERSERVICE STARTED");

        s_instance = this;

        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so sensor events keep
        // arriving. A later start keeps the same lock; it is released in onDestroy.
        if (m_wakeLock == null)
        {
            m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MotionSensorService.class.getName());
        }
        if (!m_wakeLock.isHeld())
        {
            m_wakeLock.acquire();
        }

        // Both screen actions go to the same receiver, which re-registers the sensor listeners.
        registerReceiver(m_receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(m_receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        // Get an instance of the SensorManager
        m_sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Sensors are unregistered and cleared so that each start uses only the sensors its intent
        // requests.
        unregisterListener();
        m_stepCounter = null;
        m_accelerometer = null;
        m_barometer = null;
        // Absent flags count as false, so a start without extras registers no sensors.
        boolean withPedometer = intent.getBooleanExtra(WITH_PEDOMETER_EXTRA, false);
        boolean withBarometer = intent.getBooleanExtra(WITH_BAROMETER_EXTRA, false);
        if (withPedometer)
        {
            // No hardware step counter is used, fall back to the accelerometer based step detector
            if (m_stepCounter == null)
            {
                // m_stepCounter is always null here after the reset above, so this branch runs
                // whenever the pedometer is requested, with a new detector each time.
                m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                m_simpleStepDetector = new SimpleStepDetector();
            }
        }
        if (withBarometer)
        {
            // getDefaultSensor gives null on devices without a pressure sensor, and
            // registerListener then skips it.
            m_barometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        }

        registerListener();

        // The service is not restarted by the system if it gets killed
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        s_instance = null;

        if (m_wakeLock != null)
        {
            // The lock is released before the reference is dropped; it was acquired in
            // onStartCommand.
            m_wakeLock.release();
            m_wakeLock = null;
        }

        if (m_receiver != null)
        {
            this.unregisterReceiver(this.m_receiver);
            // Nulling the receiver keeps a second onDestroy from unregistering it again.
            m_receiver = null;
        }

        unregisterListener();
        m_simpleStepDetector = null;
        m_accelerometer = null;
        m_stepCounter = null;
        m_barometer = null;
        m_sensorManager = null;

        System.out.println("JAVA PEDOMETERSERVICE DESTROYED");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // Nothing to do here
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Accelerometer samples only matter while a detector exists; the detector calls step() for
        // each step it finds.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && m_simpleStepDetector != null)
        {
            m_simpleStepDetector.updateAccel(event.timestamp, event.values[0], event.values[1], event.values[2]);
        }
        else if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER)
        {
            // Step counter values are cumulative floats; the cast sends whole steps, and
            // MotionSensorHandler subtracts its offset.
            stepCount((int)event.values[0]);
        }
        else if (event.sensor.getType() == Sensor.TYPE_PRESSURE && event.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
        {
            // Pressure events below medium accuracy never reach here; values[0] is in hPa, and
            // highAccuracy is true only at high accuracy.
            pressure(event.values[0], event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
    }

    public void registerListener()
    {
        if (m_sensorManager != null)
        {
            // An exception in one registration is printed and skips the sensors after it, but the
            // detector below is still registered.
            try
            {
                // Sampling periods in microseconds
                if (m_accelerometer != null)
                {
                    // 10000 µs asks for about 100 accelerometer samples per second.
                    m_sensorManager.registerListener(this, m_accelerometer, 10000);
                }
                if (m_stepCounter != null)
                {
                    m_sensorManager.registerListener(this, m_stepCounter, SensorManager.SENSOR_DELAY_FASTEST);
                }
                if (m_barometer != null)
                {
                    // 1000000 µs asks for about one pressure sample per second.
                    m_sensorManager.registerListener(this, m_barometer, 1000000);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("Could not register listener in MotionSensorService");
            }
        }

        if (m_simpleStepDetector != null)
        {
            m_simpleStepDetector.registerListener(this);
        }
    }

    public void unregisterListener()
    {
        try
        {
            if (m_sensorManager != null)
            {
                // Removes this listener from every sensor it was registered for.
                m_sensorManager.unregisterListener(this);
            }

            if (m_simpleStepDetector != null)
            {
                m_simpleStepDetector.unregisterListener();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("Could not unregister listener in MotionSensorService");
        }
    }

    public void restartListener()
    {
        // Acts on s_instance, not this, so it applies to the running service; both listener sets
        // are dropped and registered again.
        if (s_instance != null)
        {
            s_instance.unregisterListener();
            s_instance.registerListener();

            // Reacquiring here keeps the CPU awake after screen changes when the lock is no longer
            // held.
            if (s_instance.m_wakeLock != null && !s_instance.m_wakeLock.isHeld())
            {
                s_instance.m_wakeLock.acquire();
            }
        }
    }

    @Override
    public void step(long timeNs)
    {
        // Carries no extras: the handler adds one step per broadcast.
        Intent stepMessage = new Intent(STEP_INTENT);
        sendBroadcast(stepMessage);
    }

    private void stepCount(int numSteps)
    {
        Intent stepCountMessage = new Intent(STEP_COUNT_INTENT);
        // Carries the cumulative count from the step counter sensor.
        stepCountMessage.putExtra(STEP_COUNT_EXTRA, numSteps);
        sendBroadcast(stepCountMessage);
    }

    private void pressure(float hpa, boolean highAccuracy)
    {
        Intent pressureMessage = new Intent(PRESSURE_INTENT);
        pressureMessage.putExtra(PRESSURE_HPA_EXTRA, hpa);
        pressureMessage.putExtra(PRESSURE_HIGH_ACCURACY_EXTRA, highAccuracy);
        sendBroadcast(pressureMessage);
    }

    public BroadcastReceiver m_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) ||
                intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                restartListener();

                // Restart the listener once more after a delay
                Runnable restartListenerTask = new Runnable() {
                  @Override
                  public void run() {
                      restartListener();
                  }
                };
                // new Handler() binds to the looper of the thread running onReceive, so the
                // delayed restart runs on that thread.
                Handler restartListenerHandler = new Handler();
                // Each screen change schedules one more restart 5000 ms later; restartListener
                // does nothing once the service is destroyed.
                restartListenerHandler.postDelayed(restartListenerTask, SCREEN_OFF_RECEIVER_DELAY);
            }
        }
    };
}
