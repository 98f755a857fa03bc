/*
 * Drives PebbleHandler by playing the watch's side of PebbleKit's broadcast protocol and checking
 * what the handler broadcasts back. The handler's native state callback is overridden so that
 * states are recorded in m_states. watch() delivers an incoming broadcast and idles the main
 * looper so the receivers have reacted before assertions run. sent() and messages() read back the
 * recorded outgoing broadcasts, and messages() gives each one as a key-sorted map.
 */
package com.soldelio.meerun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.getpebble.android.kit.util.PebbleTuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PebbleHandlerTest
{
    private final Activity m_activity = Robolectric.buildActivity(MeeRunActivity.class).setup().get();
    private final List<Integer> m_states = new ArrayList<>();
    private final PebbleHandler m_pebble = new PebbleHandler(m_activity, 6) {
        @Override public void onNewStateNative(int state) { m_states.add(state); }
    };

    // The watch's side: PebbleKit's own broadcasts.
    private void watch(String action, int transactionId, PebbleDictionary data)
    {
        Intent intent = new Intent(action).putExtra(Constants.APP_UUID, Constants.SPORTS_UUID)
                .putExtra(Constants.TRANSACTION_ID, transactionId);
        if (data != null) intent.putExtra(Constants.MSG_DATA, data.toJsonString());
        m_activity.sendBroadcast(intent);
        // Robolectric hands broadcasts to receivers through the main looper, so without this idle
        // the handler would not yet have seen the message.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> sent(String action)
    {
        List<Intent> intents = new ArrayList<>();
        // Each call returns every broadcast since setup, not just those from the last step.
        for (Intent intent : shadowOf(m_activity.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) intents.add(intent);
        }
        return intents;
    }

    // Each message sent to the watch as its keys and values, e.g. "{3=1}".
    private List<String> messages() throws Exception
    {
        List<String> messages = new ArrayList<>();
        for (Intent intent : sent(Constants.INTENT_APP_SEND)) {
            assertEquals(Constants.SPORTS_UUID, intent.getSerializableExtra(Constants.APP_UUID));
            // Sorting by key makes the text independent of dictionary order.
            TreeMap<Integer, Object> values = new TreeMap<>();
            for (PebbleTuple tuple : PebbleDictionary.fromJson(intent.getStringExtra(Constants.MSG_DATA))) {
                values.put(tuple.key, tuple.value);
            }
            messages.add(values.toString());
        }
        return messages;
    }

    @Test
    public void watchStateIsReportedAndAcked()
    {
        m_pebble.start();
        assertTrue(m_pebble.isBusy());
        PebbleDictionary state = new PebbleDictionary();
        state.addUint32(4, 2);
        // Key 4 carries the state, so the value 2 must reach m_states, and the ack must echo
        // transaction id 42.
        watch(Constants.INTENT_APP_RECEIVE, 42, state);
        assertEquals(Arrays.asList(2), m_states);
        assertEquals(42, sent(Constants.INTENT_APP_ACK).get(0).getIntExtra(Constants.TRANSACTION_ID, -1));
        assertFalse(m_pebble.isBusy());

        m_pebble.stop();
        watch(Constants.INTENT_APP_RECEIVE, 43, state);
        assertEquals(Arrays.asList(2), m_states);
    }

    @Test
    public void updatesGoOneAtATimeAndTheLatestOfEachKindIsHeld() throws Exception
    {
        m_pebble.start();
        m_pebble.updateSettings(true);
        m_pebble.updateState(3);
        m_pebble.updateHeartRate("150");
        m_pebble.updateInfo("0:10", "1.0", "5:00", true);
        m_pebble.updateState(4);
        m_pebble.updateSettings(false);
        // Only the first update goes out while it awaits its ack; the other five calls are held.
        assertEquals(Arrays.asList("{3=1}"), messages());

        // Each ack releases one held update. A later call of a kind replaces an earlier one, so
        // state 3 and the first settings vanish. Release follows kind (settings, state, info,
        // heart rate), not call order, and the fifth ack finds nothing left.
        for (int i = 0; i < 5; i++) {
            watch(Constants.INTENT_APP_RECEIVE_ACK, 1, null);
        }
        assertEquals(Arrays.asList("{3=1}", "{3=0}", "{4=4}", "{0=0:10, 1=1.0, 2=5:00, 5=0}", "{2=150}"), messages());

        m_pebble.updateInfo("0:20", "2.0", "", false);
        // The nack and the repeated call together add no message beyond this info, which is the
        // sixth.
        watch(Constants.INTENT_APP_RECEIVE_NACK, 1, null);
        m_pebble.updateInfo("0:20", "2.0", "", false);
        assertEquals(6, messages().size());
        // With the flag false, key 5 is left out, and an empty string is sent as an empty value.
        assertEquals("{0=0:20, 1=2.0, 2=}", messages().get(5));
    }

    @Test
    public void thirtyOneNacksStartTheWatchApp()
    {
        m_pebble.start();
        // Stopping and starting again checks that receivers are not registered twice. Doubled
        // receivers would count each nack twice and reach the limit sooner.
        m_pebble.stop(); // its ack and nack receivers go too
        m_pebble.start();
        for (int i = 0; i < 30; i++) {
            watch(Constants.INTENT_APP_RECEIVE_NACK, 1, null);
        }
        assertTrue(sent(Constants.INTENT_APP_START).isEmpty());
        watch(Constants.INTENT_APP_RECEIVE_NACK, 1, null);
        assertEquals(Constants.SPORTS_UUID, sent(Constants.INTENT_APP_START).get(0).getSerializableExtra(Constants.APP_UUID));

        m_pebble.startAppOnPebble();
        m_pebble.closeAppOnPebble();
        assertEquals(2, sent(Constants.INTENT_APP_START).size());
        assertEquals(Constants.SPORTS_UUID, sent(Constants.INTENT_APP_STOP).get(0).getSerializableExtra(Constants.APP_UUID));
    }
}
