package com.soldelio.meerun;

import android.app.Activity;
import android.util.Log;

/**
 * Exception handler
 */
public class MeeRunExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final String EXCEPTION_TAG = "MeeRunException";
    private final Activity m_context;

    public MeeRunExceptionHandler(Activity context)
    {
        m_context = context;
    }

    /**
     * Only logs the exception and its stack trace; it is neither rethrown nor passed to another
     * handler.
     */
    @Override
    public void uncaughtException(Thread th, Throwable exc)
    {
        Log.e(EXCEPTION_TAG, "MeeRun did crash :(");

        Log.d(EXCEPTION_TAG, "--- Stack trace ---");
        Log.d(EXCEPTION_TAG, Log.getStackTraceString(exc));
    }
}
