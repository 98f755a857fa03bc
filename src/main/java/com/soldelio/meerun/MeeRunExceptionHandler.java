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
    // The platform's handler, which ends the process; that of an earlier activity is skipped.
    private final Thread.UncaughtExceptionHandler m_defaultHandler;

    public MeeRunExceptionHandler(Activity context)
    {
        m_context = context;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        m_defaultHandler = previous instanceof MeeRunExceptionHandler ? ((MeeRunExceptionHandler) previous).m_defaultHandler : previous;
    }

    /**
     * Logs the exception and its stack trace, then passes it to the handler that was in place
     * before.
     */
    @Override
    public void uncaughtException(Thread th, Throwable exc)
    {
        Log.e(EXCEPTION_TAG, "MeeRun did crash :(");

        Log.d(EXCEPTION_TAG, "--- Stack trace ---");
        Log.d(EXCEPTION_TAG, Log.getStackTraceString(exc));
        if (m_defaultHandler != null)
        {
            m_defaultHandler.uncaughtException(th, exc);
        }
    }
}
