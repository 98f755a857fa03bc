package com.soldelio.meerun;

import android.app.Activity;
import android.content.Context;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

/**
 * Sends display data to the Pebble sports app through PebbleKit. Only one message is in flight at
 * a time (m_count). Updates made meanwhile are held as pending and sent after the ack or nack.
 */
public class PebbleHandler {

    /**
     * Every message uses this id, so acks and nacks cannot be matched to a specific message; they
     * only count down m_count.
     */
    private static final int PEBBLE_TRANSACTION_ID = 1;
    private final Activity m_activity;
    private final long m_cppId;
    private PebbleKit.PebbleDataReceiver m_sportsDataHandler = null;
    private PebbleKit.PebbleAckReceiver m_ackReceiver = null;
    private PebbleKit.PebbleNackReceiver m_nackReceiver = null;
    private boolean m_ready = false;
    private int m_count = 0;
    private int m_failCount = 0;
    /**
     * -1 or null means nothing is pending. Only the latest value of each kind is kept.
     */
    private int m_pendingSettings = -1;
    private int m_pendingState = -1;
    private DisplayInfo m_pendingInfo = null;
    private DisplayInfo m_lastInfoSet = null;
    private String m_pendingHeartRate = null;

    public PebbleHandler(Activity activity, long cppId)
    {
        m_activity = activity;
        m_cppId = cppId;
    }

    public final long getCppId()
    {
        return m_cppId;
    }

    public final boolean isBusy()
    {
        // Busy until the watch has sent data at least once, and while a message awaits its ack.
        return !m_ready || m_count > 0;
    }

    public void start()
    {
        m_ready = false;
        m_count = 0;
        m_failCount = 0;

        m_sportsDataHandler = new PebbleKit.PebbleDataReceiver(Constants.SPORTS_UUID) {
            @Override
            public void receiveData(Context context, int transactionId, PebbleDictionary data)
            {
                // The watch state comes under the same key that updateState() sends. The ack is
                // sent before the native side is notified.
                final int newState = data.getUnsignedIntegerAsLong(Constants.SPORTS_STATE_KEY).intValue();
                PebbleKit.sendAckToPebble(context, transactionId);

                m_ready = true;
                onNewStateNative(newState);
            }
        };
        // Register data receiver
        PebbleKit.registerReceivedDataHandler(m_activity, m_sportsDataHandler);

        // Register ack receiver
        m_ackReceiver = new PebbleKit.PebbleAckReceiver(Constants.SPORTS_UUID) {
            @Override
            public void receiveAck(Context context, int transactionId)
            {
                // Acks with other transaction ids are ignored.
                if (transactionId == PEBBLE_TRANSACTION_ID)
                {
                    m_failCount = 0;
                    // The guard keeps m_count from going negative on extra acks.
                    if (m_count > 0)
                    {
                        m_count--;

                        if (m_count == 0)
                        {
                            processNext();
                        }
                    }
                }
            }
        };
        // Register the receiver for acks
        PebbleKit.registerReceivedAckHandler(m_activity, m_ackReceiver);

        // Register nack receiver
        m_nackReceiver = new PebbleKit.PebbleNackReceiver(Constants.SPORTS_UUID) {
            @Override
            public void receiveNack(Context context, int transactionId)
            {
                if (transactionId == PEBBLE_TRANSACTION_ID)
                {
                    m_failCount++;
                    // After 31 nacks in a row, the in-flight count is dropped and the watch app is
                    // started. Pending values are not sent at this point.
                    if (m_failCount > 30)
                    {
                        // The pebble stopped responding, start the watch app
                        m_failCount = 0;
                        m_count = 0;
                        startAppOnPebble();
                    }
                    else if (m_count > 0)
                    {
                        m_count--;

                        if (m_count == 0)
                        {
                            processNext();
                        }
                    }
                }
            }
        };
        // Register the receiver for nacks
        PebbleKit.registerReceivedNackHandler(m_activity, m_nackReceiver);

        System.out.println("JAVA PEBBLEHANDLER START");
    }

    public void stop()
    {
        if (m_sportsDataHandler != null)
        {
            m_activity.unregisterReceiver(m_sportsDataHandler);
            m_sportsDataHandler = null;
        }
        if (m_ackReceiver != null)
        {
            m_activity.unregisterReceiver(m_ackReceiver);
            m_ackReceiver = null;
        }
        if (m_nackReceiver != null)
        {
            m_activity.unregisterReceiver(m_nackReceiver);
            m_nackReceiver = null;
        }
    }

    public void startAppOnPebble()
    {
        PebbleKit.startAppOnPebble(m_activity.getApplicationContext(), Constants.SPORTS_UUID);
    }

    public void closeAppOnPebble()
    {
        PebbleKit.closeAppOnPebble(m_activity.getApplicationContext(), Constants.SPORTS_UUID);
    }

    public void updateSettings(boolean useMetricSystem)
    {
        if (m_count > 0)
        {
            // Stored as 1 or 0; -1 stays the "nothing pending" marker.
            m_pendingSettings = useMetricSystem ? 1 : 0;
        }
        else
        {
            // Build up a Pebble dictionary containing the display data keyed by the appropriate app keys
            PebbleDictionary data = new PebbleDictionary();

            data.addUint8(Constants.SPORTS_UNITS_KEY, (byte)(useMetricSystem ? Constants.SPORTS_UNITS_METRIC : Constants.SPORTS_UNITS_IMPERIAL));
            // Counted before sending, so an ack that arrives quickly still finds a message in
            // flight.
            m_count++;

            // Send the data to the watch, requesting an ACK is optional but we use it to track confirmation
            PebbleKit.sendDataToPebbleWithTransactionId(m_activity.getApplicationContext(), Constants.SPORTS_UUID, data, PEBBLE_TRANSACTION_ID);
        }
    }

    public void updateState(int state)
    {
        if (m_count > 0)
        {
            m_pendingState = state;
        }
        else
        {
            // Build up a Pebble dictionary containing the display data keyed by the appropriate app keys
            PebbleDictionary data = new PebbleDictionary();

            // Only the low 8 bits of the state are sent.
            data.addUint8(Constants.SPORTS_STATE_KEY, (byte)state);
            m_count++;

            // Send the data to the watch, requesting an ACK is optional but we use it to track confirmation
            PebbleKit.sendDataToPebbleWithTransactionId(m_activity.getApplicationContext(), Constants.SPORTS_UUID, data, PEBBLE_TRANSACTION_ID);
        }
    }

    public void updateInfo(String durationString, String distanceString, String speedString, boolean showSpeed)
    {
        if (m_count > 0)
        {
            m_pendingInfo = new DisplayInfo();
            m_pendingInfo.durationString = durationString;
            m_pendingInfo.distanceString = distanceString;
            m_pendingInfo.speedString = speedString;
            m_pendingInfo.showSpeed = showSpeed;
        }
        else
        {
            // An update identical to the last one sent is skipped, and m_count stays 0.
            if (m_lastInfoSet == null || !m_lastInfoSet.durationString.equals(durationString) || !m_lastInfoSet.distanceString.equals(distanceString) || !m_lastInfoSet.speedString.equals(speedString) || m_lastInfoSet.showSpeed != showSpeed)
            {
                // Remember the last data sent to the watch
                m_lastInfoSet = new DisplayInfo();
                m_lastInfoSet.durationString = durationString;
                m_lastInfoSet.distanceString = distanceString;
                m_lastInfoSet.speedString = speedString;
                m_lastInfoSet.showSpeed = showSpeed;

                // Build up a Pebble dictionary containing the display data keyed by the appropriate app keys
                PebbleDictionary data = new PebbleDictionary();
                data.addString(Constants.SPORTS_TIME_KEY, durationString);
                data.addString(Constants.SPORTS_DISTANCE_KEY, distanceString);
                data.addString(Constants.SPORTS_DATA_KEY, speedString);
                // The label is only sent along with a non-empty speed string: speed or pace.
                if (!speedString.isEmpty())
                {
                    data.addUint8(Constants.SPORTS_LABEL_KEY, (byte)(showSpeed ? Constants.SPORTS_DATA_SPEED : Constants.SPORTS_DATA_PACE));
                }
                m_count++;

                // Send the data to the watch, requesting an ACK is optional but we use it to track confirmation
                PebbleKit.sendDataToPebbleWithTransactionId(m_activity.getApplicationContext(), Constants.SPORTS_UUID, data, PEBBLE_TRANSACTION_ID);
            }
        }
    }

    public void updateHeartRate(String heartRateString)
    {
        if (m_count > 0)
        {
            m_pendingHeartRate = heartRateString;
        }
        else
        {
            // The heart rate shares the data key with the speed string and is compared against
            // it, so both use the same field on the watch.
            if (m_lastInfoSet == null || !m_lastInfoSet.speedString.equals(heartRateString))
            {
                // Remember the last value sent to the watch
                if (m_lastInfoSet != null)
                {
                    // With no info sent yet nothing is remembered, so every heart rate value is
                    // sent.
                    m_lastInfoSet.speedString = heartRateString;
                }

                // Build up a Pebble dictionary containing the display data keyed by the appropriate app keys
                PebbleDictionary data = new PebbleDictionary();
                data.addString(Constants.SPORTS_DATA_KEY, heartRateString);
                m_count++;

                // Send the data to the watch, requesting an ACK is optional but we use it to track confirmation
                PebbleKit.sendDataToPebbleWithTransactionId(m_activity.getApplicationContext(), Constants.SPORTS_UUID, data, PEBBLE_TRANSACTION_ID);
            }
        }
    }

    /** State callback */
    public native void onNewStateNative(int state);

    private void processNext()
    {
        if (m_count <= 0) // Extra check if we get a slightly out of sync state
        {
            // Priority order is settings, state, info, heart rate. Each send sets m_count to 1, so
            // the next pending value waits for its ack; info equal to the last sent sends nothing,
            // so the heart rate goes then.
            if (m_pendingSettings >= 0)
            {
                boolean useMetricSystem = m_pendingSettings >= 1;
                m_pendingSettings = -1;
                updateSettings(useMetricSystem);
            }
            else if (m_pendingState >= 0)
            {
                int state = m_pendingState;
                m_pendingState = -1;
                updateState(state);
            }
            else if (m_pendingInfo != null)
            {
                DisplayInfo info = m_pendingInfo;
                m_pendingInfo = null;
                updateInfo(info.durationString, info.distanceString, info.speedString, info.showSpeed);
            }
            if (m_count <= 0 && m_pendingHeartRate != null)
            {
                String heartRate = m_pendingHeartRate;
                m_pendingHeartRate = null;
                updateHeartRate(heartRate);
            }
        }
    }

    /**
     * Plain holder for the strings and flag of one updateInfo() call.
     */
    private class DisplayInfo {
        public String durationString = null;
        public String distanceString = null;
        public String speedString = null;
        public boolean showSpeed = false;
    }
}
