/*
 * Checks PlatformUtils and Invoker against Robolectric's shadowed Android services: device naming
 * from Build, vibration, the lock screen and status bar flags, chooser intents for a folder and
 * for mail, and ending the process. chosen() takes the next activity started, requires it to be a
 * chooser and returns the wrapped intent. Each call consumes one start, so calls must follow
 * launches in order.
 */
package com.soldelio.meerun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest
{
    private final Activity m_activity = Robolectric.buildActivity(MeeRunActivity.class).setup().get();
    private final PlatformUtils m_utils = new PlatformUtils(m_activity);

    private Intent chosen(String action)
    {
        Intent chooser = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, intent.getAction());
        return intent;
    }

    @Test
    public void deviceFacts()
    {
        // The OS version is Build.VERSION.RELEASE with "Android " in front.
        assertEquals("Android " + Build.VERSION.RELEASE, m_utils.getOsVersion());
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("acme trail x1");
        // A model that begins with the manufacturer is used alone, with each word capitalised.
        // Otherwise the capitalised manufacturer is put before the model, which keeps its case,
        // giving "Acme 3d runner".
        assertEquals("Acme Trail X1", m_utils.getDeviceName());
        ShadowBuild.setModel("3d runner");
        assertEquals("Acme 3d runner", m_utils.getDeviceName());
        assertTrue(m_utils.checkGpsPermission());
    }

    @Test
    public void vibrateScreenAndStatusBar()
    {
        m_utils.vibrate();
        Vibrator vibrator = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // One vibration of 250 ms.
        assertEquals(250, shadowOf(vibrator).getMilliseconds());

        assertTrue(m_utils.inhibitLockScreen(true));
        // The main looper is run before each read-back so any work the call posts there has
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m_utils.isLockScreenInhibited());
        m_utils.inhibitLockScreen(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(m_utils.isLockScreenInhibited());

        View decor = m_activity.getWindow().getDecorView();
        m_utils.setStatusBarVisible(false);
        // Hiding sets the fullscreen bit, tested through a mask. Showing leaves exactly
        // LAYOUT_STABLE, so the bit is cleared.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        m_utils.setStatusBarVisible(true);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
    }

    @Test
    public void openFolderStartsChooserForItsUri()
    {
        m_utils.openFolder("/sdcard/MeeRun/tracks");
        Intent intent = chosen(Intent.ACTION_GET_CONTENT);
        assertEquals(Uri.fromFile(new File("/sdcard/MeeRun/tracks")), intent.getData());
        assertEquals("file/*", intent.getType());
    }

    @Test
    @SuppressWarnings("removal")
    public void quitFinishesTheActivityAndEndsTheProcess()
    {
        SecurityManager previous = System.getSecurityManager();
        // quitApplication ends the process with System.exit, so this manager turns the exit into
        // an exception carrying its status. checkPermission is emptied so every other check still
        // passes while the manager is installed.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            m_utils.quitApplication();
            fail("the process was not ended");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored even on failure so later tests run without the throwing manager.
            System.setSecurityManager(previous);
        }
        // The activity was finished before the exit was reached.
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void mailCarriesNonEmptyAttachmentsInOrder()
    {
        Invoker invoker = new Invoker(m_activity);
        assertTrue(invoker.sendEmail("coach@example.org", "Run", "5 km", "/tmp/map.png", "/tmp/run.gpx", "/tmp/run.tcx"));
        Intent mail = chosen(Intent.ACTION_SEND_MULTIPLE);
        assertEquals(Arrays.asList("coach@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Run", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("5 km", mail.getStringExtra(Intent.EXTRA_TEXT));
        List<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Attachments are file URIs in argument order: map, then GPX, then TCX.
        assertEquals(Arrays.asList(Uri.fromFile(new File("/tmp/map.png")), Uri.fromFile(new File("/tmp/run.gpx")),
                Uri.fromFile(new File("/tmp/run.tcx"))), attachments);

        // Empty paths are skipped, so only the GPX file is attached.
        assertTrue(invoker.sendEmail("coach@example.org", "Run", "", "", "/tmp/run.gpx", ""));
        attachments = chosen(Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.fromFile(new File("/tmp/run.gpx"))), attachments);

        File folder = new File(invoker.getAttachmentDirPath());
        assertTrue(folder.isDirectory());
        // The attachment folder is tmp-email under the external cache directory, and it exists by
        // this point.
        assertEquals(new File(m_activity.getExternalCacheDir(), "tmp-email"), folder);
        // getLogcat names logcat.txt at the root of external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "logcat.txt").getAbsolutePath(), invoker.getLogcat());
    }
}
