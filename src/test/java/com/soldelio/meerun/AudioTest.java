package com.soldelio.meerun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionLegacyHelper;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
    private final Activity m_activity = Robolectric.buildActivity(MeeRunActivity.class).setup().get();
    private final AudioManager m_audioManager = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
    private final ShadowAudioManager m_audio = shadowOf(m_audioManager);
    private final List<String> m_calls = Collections.synchronizedList(new ArrayList<String>());

    // Lets the main looper run while real time passes, for the handler's timers.
    private void pass(long millis) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<MediaPlayer> preparePlayers()
    {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    @Test
    public void audioCuesPlayWithFocusAndVolumeAndReleaseWhenDone() throws Exception
    {
        List<MediaPlayer> players = preparePlayers();
        File cue = new File(m_activity.getFilesDir(), "cue.ogg");
        try (FileOutputStream out = new FileOutputStream(cue)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        AudioPlayer player = new AudioPlayer(m_activity);
        player.append("file://" + cue.getPath());
        player.append("content://media/external/audio/media/1");
        player.append("no-scheme.ogg");
        player.append("assets:/sounds/km.ogg");
        player.setCustomVolume(0.4f);
        player.play(2);
        assertTrue(player.isPlaying());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, m_audio.getLastAudioFocusRequest().durationHint);
        assertEquals(6, m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertNull(m_audio.getLastAbandonedAudioFocusListener());
        players.get(1).start(); // the chained players, which Robolectric does not start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertNull(m_audio.getLastAbandonedAudioFocusListener());
        MediaPlayer asset = players.get(3); // players.get(2) took the string with no scheme and was never queued
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(asset).getState());
        asset.start();
        assertTrue(asset.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(asset).getState());
        assertSame(m_audio.getLastAudioFocusRequest().listener, m_audio.getLastAbandonedAudioFocusListener());
        assertEquals(3, m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(player.isPlaying());
    }

    @Test
    public void playModesAskForTheirFocusAndClearReleases()
    {
        List<MediaPlayer> players = preparePlayers();
        AudioPlayer player = new AudioPlayer(m_activity);
        player.append("content://media/external/audio/media/2");
        player.play(0);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, m_audio.getLastAudioFocusRequest().durationHint);
        player.clear();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertFalse(player.isPlaying());

        ShadowAudioManager.AudioFocusRequest before = m_audio.getLastAudioFocusRequest();
        player.append("content://media/external/audio/media/3");
        player.play(3);
        assertTrue(player.isPlaying());
        assertSame(before, m_audio.getLastAudioFocusRequest());
    }

    @Test
    public void musicSessionReportsFocusChanges()
    {
        PlatformUtils utils = new PlatformUtils(m_activity) {
            @Override public void onMusicDuckedNative() { m_calls.add("duck"); }
            @Override public void onMusicGotFocusNative() { m_calls.add("gain"); }
            @Override public void onMusicLostFocusNative() { m_calls.add("loss"); }
        };
        utils.startMusicSession();
        ShadowAudioManager.AudioFocusRequest request = m_audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        for (int change : new int[] { AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT }) {
            request.listener.onAudioFocusChange(change);
        }
        assertEquals(Arrays.asList("gain", "loss", "loss", "duck"), m_calls);
        utils.stop();
        assertSame(request.listener, m_audio.getLastAbandonedAudioFocusListener());
    }

    private AudioButtonEventHandler startButtons()
    {
        AudioButtonEventHandler buttons = new AudioButtonEventHandler(m_activity, 4) {
            @Override public void onMediaButtonShortPressedNative() { m_calls.add("single"); }
            @Override public void onMediaButtonDoublePressedNative() { m_calls.add("double"); }
            @Override public void onMediaButtonLongPressedNative() { m_calls.add("long"); }
        };
        buttons.start();
        return buttons;
    }

    private void press(int action, boolean ignorable)
    {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
        if (ignorable) intent.putExtra(AudioButtonEventHandler.IGNORE_ACTION_EXTRA, true);
        m_activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long sent(String action)
    {
        return shadowOf(m_activity.getApplication()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void headsetButtonReportsSingleDoubleAndLongPresses() throws Exception
    {
        AudioButtonEventHandler buttons = startButtons();
        press(KeyEvent.ACTION_DOWN, false);
        press(KeyEvent.ACTION_UP, false);
        pass(1200);
        assertEquals(Arrays.asList("single"), m_calls);
        assertEquals(2, sent(AudioButtonEventHandler.MEERUN_ACTION_MEDIA_BUTTON));

        m_calls.clear();
        for (int i = 0; i < 2; i++) {
            press(KeyEvent.ACTION_DOWN, false);
            press(KeyEvent.ACTION_UP, false);
        }
        pass(1200);
        assertEquals(Arrays.asList("double"), m_calls);

        m_calls.clear();
        press(KeyEvent.ACTION_DOWN, false);
        pass(1600);
        press(KeyEvent.ACTION_UP, false);
        pass(1200); // the release that ends a long press reports nothing more
        assertEquals(Arrays.asList("long"), m_calls);
        m_calls.clear();

        press(KeyEvent.ACTION_DOWN, true);
        press(KeyEvent.ACTION_UP, true);
        assertEquals(8, sent(AudioButtonEventHandler.MEERUN_ACTION_MEDIA_BUTTON));

        m_activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent(AudioButtonEventHandler.MEERUN_ACTION_VOLUME_CHANGED));

        buttons.stop();
        press(KeyEvent.ACTION_DOWN, false);
        press(KeyEvent.ACTION_UP, false);
        pass(1200);
        assertTrue(m_calls.isEmpty());
    }

    @Test
    public void triggersSendMarkedKeysAndTakeTheButtonBack() throws Exception
    {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(m_activity, RemoteControlReceiver.class));
        PendingIntent receiver = PendingIntent.getBroadcast(m_activity, 0, button, PendingIntent.FLAG_IMMUTABLE);
        MediaSessionLegacyHelper sessions = MediaSessionLegacyHelper.getHelper(m_activity);
        AudioButtonEventHandler buttons = startButtons();
        assertNotNull(sessions.getSession(receiver));

        buttons.triggerMediaPlayPause();
        assertNull(sessions.getSession(receiver));
        pass(400);
        buttons.triggerMediaNext();
        pass(1000);
        List<Integer> keys = new ArrayList<>();
        for (Intent intent : shadowOf(m_activity.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                assertTrue(intent.getBooleanExtra(AudioButtonEventHandler.IGNORE_ACTION_EXTRA, false));
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                keys.add(event.getAction() * 1000 + event.getKeyCode());
            }
        }
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1000 + KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_NEXT, 1000 + KeyEvent.KEYCODE_MEDIA_NEXT), keys);
        assertEquals(0, sent(AudioButtonEventHandler.MEERUN_ACTION_MEDIA_BUTTON));
        assertNotNull(sessions.getSession(receiver));

        m_audioManager.unregisterMediaButtonEventReceiver(button.getComponent()); // another player took it
        buttons.resume();
        assertNotNull(sessions.getSession(receiver));
        buttons.stop();
        assertNull(sessions.getSession(receiver));
        buttons.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sessions.getSession(receiver));
    }
}
