/*
 * Wraps Android platform services for code running around one Activity: device and OS strings,
 * vibration, window and status-bar flags, a folder chooser, quitting, starting and stopping
 * WorkoutSessionService, and audio focus. Window changes are posted to the UI thread, so they take
 * effect after the calling method has returned. Audio focus is requested in startMusicSession and
 * abandoned in stop with one shared listener. That listener reports each focus change back through
 * the native callback methods.
 */
package com.soldelio.meerun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

public class PlatformUtils
{
	////////////////// CONSTRUCTION ////////////
	public PlatformUtils(Activity activity)
	{
		m_activity = activity;
		// Fetched once and shared by startMusicSession and stop.
		m_audioManager = (AudioManager) m_activity
				.getSystemService(Context.AUDIO_SERVICE);
		// Created once because abandonAudioFocus only releases focus held by the same listener
		// object that was passed to requestAudioFocus.
		m_musicListener = new MusicSessionControllerListener();
	}

	////////////////// PRIVATE VARIABLES  ////////////
	private final Activity m_activity;
	private final AudioManager m_audioManager;
	private PowerManager.WakeLock m_wakeLock = null;
	private final MusicSessionControllerListener m_musicListener;

	private final int MEERUN_THEME_DARK = 0;
	private final int MEERUN_THEME_LIGHT = 1;

	/////////////////// NATIVE CALLBACKS ////////////////////
	public native void onMusicDuckedNative( );
	public native void onMusicGotFocusNative( );
	public native void onMusicLostFocusNative( );

	/////////////////// PUBLIC METHODS ////////////////////
	public void vibrate( )
	{
		Vibrator v = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(250);
	}

	public String getOsVersion( )
	{
		// For example, a release string of "9" yields "Android 9".
		return "Android " + Build.VERSION.RELEASE;
	}

	public boolean inhibitLockScreen( final boolean on )
	{
		System.out.println( "INHIBIT LOCK SCREEN: " + on );

		// Window flags must be changed on the UI thread, so the change is posted to the main
		// looper. The method returns true before the runnable runs, which means
		// isLockScreenInhibited called right afterwards may still report the old state.
		Runnable newRunnable = new Runnable()
		{
			@Override
			public void run( )
			{
				if( on )
				{
					m_activity.getWindow( ).addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				}
				else
				{
					m_activity.getWindow( ).clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				}
			}
		};

		Handler handler = new Handler( m_activity.getMainLooper( ) );
		handler.post( newRunnable );

		return true;
	}

	public final boolean isLockScreenInhibited( )
	{
		// Reads the live window flags, so it only reflects posted inhibitLockScreen changes that
		// have already run.
		return (m_activity.getWindow( ).getAttributes( ).flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	public void startForeground( final String title, final String message, final String activity )
	{
		// WorkoutSessionService.onStartCommand reads these extras, and the activity string selects
		// the notification icon. Calling this again while the service runs delivers a new
		// onStartCommand, which rebuilds the notification.
		Intent workoutSessionIntent = new Intent( m_activity, WorkoutSessionService.class );
		workoutSessionIntent.putExtra( WorkoutSessionService.EXTRA_TITLE, title );
		workoutSessionIntent.putExtra( WorkoutSessionService.EXTRA_MESSAGE, message );
		workoutSessionIntent.putExtra( WorkoutSessionService.EXTRA_ACTIVITY, activity );
		m_activity.startService( workoutSessionIntent );
	}

	public void stopForeground( )
	{
		Intent workoutSessionIntent = new Intent( m_activity, WorkoutSessionService.class );
		// Stopping the service triggers its onDestroy, which removes the foreground notification.
		m_activity.stopService( workoutSessionIntent );
	}

	public void startMusicSession( )
	{
		// The request is for long-term focus on the music stream. The result is only logged, so
		// callers cannot tell whether focus was denied.
		final int result =
				m_audioManager.requestAudioFocus( m_musicListener,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN );
		
		if( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED )
		{
			System.out.println( "BWA - PlatformUtils::startMusicSession() (focus granted)" );
		}
		else
		{
			System.out.println( "BWA - PlatformUtils::startMusicSession() (focus denied)" );
		}
	}

	public boolean checkGpsPermission( )
	{
		return true;
	}

	public final void stop( )
	{
		System.out.println( "BWA - PlatformUtils::stopMusicSession()" );
		// After this call the listener receives no further focus changes, and the native callbacks
		// stop firing.
		m_audioManager.abandonAudioFocus( m_musicListener );
	}

	public void setStatusBarVisible( boolean visible )
	{
		// setSystemUiVisibility replaces the whole flag set. Passing only LAYOUT_STABLE when
		// visible therefore clears both fullscreen flags set by a previous hide.
		final int uiOptions = visible ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
		m_activity.runOnUiThread( new Runnable()
								  {
									  @Override
									  public void run( )
									  {
										  View decorView = m_activity.getWindow( ).getDecorView( );

										  decorView.setSystemUiVisibility( uiOptions );
									  }
								  }
								);
	}

	public void openFolder( String itemPath )
	{
		System.out.println( "PlatformUtils::openFolder( " + itemPath + ")" );

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		Uri uri = Uri.fromFile(new File(itemPath));
		intent.setDataAndType(uri, "file/*");

		try
		{
			m_activity.startActivity(Intent.createChooser(intent, "Open folder"));
		}
		catch( Exception e )
		{
			e.printStackTrace();

			// try again with other type
			System.out.println( "First try failed :(");

			intent.setDataAndType( uri, "*/*" );
			try
			{
				m_activity.startActivity(Intent.createChooser(intent, "Open folder"));
			}
			catch( Exception e2)
			{
				e2.printStackTrace();
			}
		}

	}

	public void quitApplication()
	{
		// System.exit ends the process right after finish is requested, without waiting for the
		// remaining lifecycle callbacks.
		m_activity.finish();
		System.exit( 0 );
	}

	public String getDeviceName()
	{
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. For example, manufacturer "abc" with model "abc Z5" gives
        // "Abc Z5", while model "Z5" gives "Abc Z5" by prefixing the manufacturer.
        if (model.startsWith(manufacturer))
		{
            return capitalize(model);
        }
		else
		{
            return capitalize(manufacturer) + " " + model;
        }
	}

	// upper-cases the first letter of each whitespace-separated word
	private String capitalize( String str )
	{
	    // A null or empty string is returned unchanged.
	    if (TextUtils.isEmpty(str)) {
	        return str;
	    }
	    char[] arr = str.toCharArray();
	    boolean capitalizeNext = true;

	    String phrase = "";
	    for (char c : arr) {
	        // Non-letters keep the flag set, so the first letter after them is capitalized: "3d x"
	        // becomes "3D X".
	        if (capitalizeNext && Character.isLetter(c)) {
	            phrase += Character.toUpperCase(c);
	            capitalizeNext = false;
	            continue;
	        } else if (Character.isWhitespace(c)) {
	            capitalizeNext = true;
	        }
	        phrase += c;
	    }
	    return phrase;
	}

	/////////////////// MUSIC SESSION LISTENER /////////
	private class MusicSessionControllerListener implements AudioManager.OnAudioFocusChangeListener
	{

		@Override
		public void onAudioFocusChange( int focusChange )
		{
			System.out.println( "MusicSessionControllerListener::onAudioFocusChange()" );
			// AUDIOFOCUS_LOSS and AUDIOFOCUS_LOSS_TRANSIENT both count as lost focus, and ducking
			// is reported separately. Any other change value triggers no callback.
			if( focusChange == AudioManager.AUDIOFOCUS_GAIN )
			{
				System.out.println( "-> got focus!" );
				onMusicGotFocusNative( );
			}
			else if( focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT )
			{
				System.out.println( "-> lost focus!" );
				onMusicLostFocusNative( );
			}

			if( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK )
			{
				System.out.println( "-> duck!" );
				onMusicDuckedNative( );
			}
		}
	}
}
