/*
 * Starts an email chooser with up to three file attachments, and supplies two file paths: a
 * scratch directory under the app's external cache and a dump of the device log. The methods share
 * only the activity given to the constructor, which each uses to start an activity or find a
 * directory.
 */
package com.soldelio.meerun;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Invoker {

    private final Activity m_activity;

    public Invoker(Activity activity)
    {
        m_activity = activity;
    }

    /**
     * Each path is attached only when non-empty, and each must be non-null because isEmpty is
     * called on it; the result is true once the chooser has been started, not once a mail is sent.
     */
    public boolean sendEmail(String email, String subject, String body, String imgPath, String gpxPath, String tcxPath)
    {
        System.out.println("JAVA sendEmail");
        boolean res = false;
        // SEND_MULTIPLE is used because the attachments go into EXTRA_STREAM as a list of URIs.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (!imgPath.isEmpty())
        {
            System.out.println("imgPath = " + imgPath);
            File fileIn = new File(imgPath);
            Uri u = Uri.fromFile(fileIn);
            uris.add(u);
        }
        if (!gpxPath.isEmpty())
        {
            File fileIn = new File(gpxPath);
            Uri u = Uri.fromFile(fileIn);
            uris.add(u);
        }
        if (!tcxPath.isEmpty())
        {
            File fileIn = new File(tcxPath);
            Uri u = Uri.fromFile(fileIn);
            uris.add(u);
        }
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        try {
            // Any exception from starting the chooser is printed and leaves the result false.
            m_activity.startActivity(Intent.createChooser(emailIntent, "Send mail"));
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public final String getAttachmentDirPath()
    {
        File tmpMailDir = new File(m_activity.getExternalCacheDir(), "tmp-email");
        // mkdir fails quietly when the directory already exists, so repeated calls return the same
        // path.
        tmpMailDir.mkdir();
        return tmpMailDir.getAbsolutePath();
    }

    public final String getLogcat()
    {
        File output = new File(Environment.getExternalStorageDirectory(),"logcat.txt");
        try {
            // -d dumps the log and exits; waiting for it means the file is complete when returned.
            Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-f", output.getAbsolutePath() }).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        // The path is returned even when the dump failed, so the file may be missing or left from
        // an earlier call.
        return output.getAbsolutePath();
    }
}
