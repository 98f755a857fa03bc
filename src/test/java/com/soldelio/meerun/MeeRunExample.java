package com.soldelio.meerun;

import com.soldelio.meerun.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start example: plays the Qt side, which creates the helpers with the activity and a cppId and
 * receives their native callbacks. Run it with: mvn test -Dtest=MeeRunExample
 */
@RunWith(RobolectricTestRunner.class)
public class MeeRunExample
{
    @Test
    public void start() throws Exception
    {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MeeRunActivity activity = Robolectric.buildActivity(MeeRunActivity.class).setup().get();

        PlatformUtils platformUtils = new PlatformUtils(activity);
        Invoker invoker = new Invoker(activity);
        AudioPlayer audioPlayer = new AudioPlayer(activity);
        AudioButtonEventHandler buttons = new AudioButtonEventHandler(activity, 1) {
            @Override public void onMediaButtonShortPressedNative() { System.out.println("host: media button pressed"); }
        };
        MotionSensorHandler motion = new MotionSensorHandler(activity, 2);
        PebbleHandler pebble = new PebbleHandler(activity, 3);
        MusicDatabase music = new MusicDatabase(activity, 4) {
            @Override public void onScanningChangedNative() { System.out.println("host: scanning " + isScanning()); }
            @Override public void onArtistsAboutToBeResetNative() { }
            @Override public void onArtistsResetNative() { System.out.println("host: artists " + artistCount()); }
        };

        System.out.println("OS version: " + platformUtils.getOsVersion());
        System.out.println("Device name: " + platformUtils.getDeviceName());
        System.out.println("Pedometer type: " + motion.getPedometerType());
        System.out.println("Attachment folder: " + invoker.getAttachmentDirPath());
        System.out.println("Audio cue playing: " + audioPlayer.isPlaying() + ", Pebble busy: " + pebble.isBusy());

        buttons.start();
        music.requestArtists();
        while (music.isScanning()) {
            Thread.sleep(10);
        }
        buttons.stop();
    }
}
