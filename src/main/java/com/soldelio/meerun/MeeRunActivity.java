package com.soldelio.meerun;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * Override of QtActivity to allow custom event handling
 */
public class MeeRunActivity extends QtActivity
{
    private static final String ACTIVITY_TAG = "MeeRunActivity";

    /**
     * called when creating the Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(ACTIVITY_TAG, "Activity CREATED!");

        // Installed before super.onCreate() so that exceptions thrown while Qt starts up also
        // reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(new MeeRunExceptionHandler(this));
        super.onCreate(savedInstanceState);
    }

    /**
     * called when an Activity is about to be stopped
     */
    @Override
    public void onPause()
    {
        Log.d(ACTIVITY_TAG, "Activity PAUSED!");
        super.onPause();
    }

    /**
     * called when an Activity is stopped
     */
    @Override
    public void onStop()
    {
        Log.d(ACTIVITY_TAG, "Activity STOPPED!");
        super.onStop();
    }

    /**
     * called when an Activity is about to be stopped
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log.d(ACTIVITY_TAG, "Activity about to be stopped");
        super.onSaveInstanceState(outState);
    }

    /**
     * Custom event handling: media and volume keys are logged and reported as not handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent eventInfo)
    {
        // Handle media buttons
        if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) || (keyCode == KeyEvent.KEYCODE_HEADSETHOOK))
        {
            Log.d(ACTIVITY_TAG, "MeeRunActivity.onKeyDown() - Got MEDIA KEY down!");
            // Returning false without calling super keeps these keys from the Qt layer and reports
            // them to Android as not handled.
            return false;
        }
        else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_MUTE))
        {
            Log.d(ACTIVITY_TAG, "MeeRunActivity.onKeyDown() - Got VOLUME KEY down!");
            // Same as for media keys: Qt never sees volume keys, and Android is told they were not
            // handled, so its default volume handling applies.
            return false;
        }

        // All other keys go through the normal QtActivity handling.
        return super.onKeyDown(keyCode, eventInfo);
    }
}
