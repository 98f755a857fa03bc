/*
 * Makes the app's RemoteControlReceiver component the media button target through AudioManager,
 * and registers a runtime BroadcastReceiver for custom media button and volume actions and two
 * music-player actions. Play/pause, headset hook and play key events arriving as the custom media
 * button action are sorted into short, double and long presses, which go to native methods. This
 * sorting uses two timers and state shared under m_mediaButtonMutex. triggerMediaPlayPause and
 * triggerMediaNext unregister the component, broadcast a synthetic key down/up pair on the UI
 * thread, then register the component again several times from a third timer. start() must run
 * before stop(), resume() or the trigger methods do anything useful.
 */
package com.soldelio.meerun;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AudioButtonEventHandler
{
	/**
	 * Keeps the activity for receiver registration and UI-thread posting; cppId is only stored and
	 * handed back by getCppId.
	 */
	public AudioButtonEventHandler( Activity activity, long cppId )
	{
		m_activity = activity;
		m_cppId = cppId;
		m_audioManager = (AudioManager)m_activity.getSystemService( Context.AUDIO_SERVICE );
	}

	public final long getCppId()
	{
		return m_cppId;
	}

	/**
	 * Sets the flag that every later re-registration checks. stop() unregisters the runtime
	 * receiver registered here, so it expects start() to have run first.
	 */
	public final void start()
	{
		System.out.println( "AudioButtonEventHandler::start()" );

		ComponentName receiver = new ComponentName(m_activity.getPackageName(), RemoteControlReceiver.class.getName());

		m_audioManager.registerMediaButtonEventReceiver(receiver);

		m_globalReceiverRegistered = true;		

    	IntentFilter filter = new IntentFilter();
    	filter.addAction( MEERUN_ACTION_MEDIA_BUTTON );
    	filter.addAction( MEERUN_ACTION_VOLUME_CHANGED );
        filter.addAction( "com.android.music.playstatechanged" );
        filter.addAction( "com.android.music.playbackcomplete" );
        m_activity.registerReceiver( m_mediaButtonReceiver, filter );
	}

	public final void stop()
	{
		System.out.println( "AudioButtonEventHandler::stop()" );

		// stop listening to intent broadcast
		m_activity.unregisterReceiver( m_mediaButtonReceiver );

		// Any re-registration still queued on m_triggerMediaPlayerTimer or posted to the UI thread
		// sees false once it runs and registers nothing.
		m_globalReceiverRegistered = false;
	
		// stop global broadcast receiver
		ComponentName receiver = new ComponentName(m_activity.getPackageName(), RemoteControlReceiver.class.getName());

		m_audioManager.unregisterMediaButtonEventReceiver(receiver);
	}

	/**
	 * Posts one re-registration to the UI thread; it takes effect only between start() and stop().
	 */
	public final void resume()
	{
		m_reregisterMediaButtonEventReceiverRunnable.run();
	}

	/**
	 * Delays are counted from this call: the synthetic play/pause goes out at 50 ms,
	 * re-registration follows at 200 ms and again at 1000, 2000, 3000, 4000 and 5000 ms, seven
	 * tasks in all.
	 */
	public final void triggerMediaPlayPause()
	{
		ComponentName receiver = new ComponentName(m_activity.getPackageName(), RemoteControlReceiver.class.getName());

		if ( m_globalReceiverRegistered )
		{
			// be sure to remove ourself from top, or else we get this event too
			m_audioManager.unregisterMediaButtonEventReceiver(receiver);
		}

		m_triggerMediaPlayerTimer.schedule( m_broadcastMediaPlayPauseRunnable, 50, TimeUnit.MILLISECONDS );
	
		// re-enable the receiver
		m_triggerMediaPlayerTimer.schedule( m_reregisterMediaButtonEventReceiverRunnable, 200, TimeUnit.MILLISECONDS );

		for ( int time = 1000; time <= 5000; time += 1000 )
		{
			m_triggerMediaPlayerTimer.schedule( m_reregisterMediaButtonEventReceiverRunnable, time, TimeUnit.MILLISECONDS );
		}
	}

	/**
	 * Same pattern for KEYCODE_MEDIA_NEXT with longer delays: the broadcast at 250 ms,
	 * re-registration at 400 ms, then once a second from 1000 to 6000 ms, six more.
	 */
	public final void triggerMediaNext()
	{
		ComponentName receiver = new ComponentName(m_activity.getPackageName(), RemoteControlReceiver.class.getName());

		if ( m_globalReceiverRegistered )
		{
			// be sure to remove ourself from top, or else we get this event too
			m_audioManager.unregisterMediaButtonEventReceiver(receiver);
		}

		m_triggerMediaPlayerTimer.schedule( m_broadcastMediaNextRunnable, 250, TimeUnit.MILLISECONDS );
	
		// re-enable the receiver
		m_triggerMediaPlayerTimer.schedule( m_reregisterMediaButtonEventReceiverRunnable, 400, TimeUnit.MILLISECONDS );

		for ( int time = 1000; time <= 6000; time += 1000 )
		{
			m_triggerMediaPlayerTimer.schedule( m_reregisterMediaButtonEventReceiverRunnable, time, TimeUnit.MILLISECONDS );
		}
	}

	/**
	 * Implemented in native code. Short and long presses call these from the timer threads and
	 * double presses from onReceive, always while holding m_mediaButtonMutex.
	 */
	public native void onMediaButtonShortPressedNative();
	public native void onMediaButtonDoublePressedNative();
	public native void onMediaButtonLongPressedNative();

    public BroadcastReceiver m_mediaButtonReceiver = new BroadcastReceiver()
    {
    	// Fires LONGPRESS_DELAY after a down event. The null check under the mutex stops a task
    	// that was already running when cancel() was called from reporting a press that onReceive
    	// has withdrawn. The press is then used up, so its release reports nothing more.
    	private Runnable m_longPressTimerTask = new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			synchronized( m_mediaButtonMutex )
    			{
    				if (m_longPressTimerFuture != null)
    				{
    					System.out.println("LONG PRESS!");
		    			onMediaButtonLongPressedNative();
    					m_longPressTimerFuture = null;
    					m_pressKeyCode = -1;
    				}
    			}
    		}
    	};
    	
    	// Fires DOUBLEPRESS_DELAY after a release unless a second release of the same key comes
    	// first; the null check keeps a task that is already running from reporting a press that
    	// onReceive has withdrawn.
    	private Runnable m_shortPressTimerTask = new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			synchronized( m_mediaButtonMutex )
    			{
    				if ( m_shortPressTimerFuture != null )
    				{
    					System.out.println("SINGLE PRESS!");
		    			onMediaButtonShortPressedNative();
    					m_shortPressTimerFuture = null;
    				}
    			}
    		}
    	};
    	
        @Override
        public void onReceive(Context context, Intent intent)
        {
       		// Only play/pause, headset hook and play key codes are sorted; other keys and intents
       		// without a KeyEvent extra are ignored.
       		if ( MEERUN_ACTION_MEDIA_BUTTON.equals(intent.getAction() ) )
       		{
            	System.out.println( "-> GOT MEDIA BUTTON EVENT!!!" );

            	KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

           		if ( event != null && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) )
	           	{
	           		synchronized( m_mediaButtonMutex )
	           		{
						int keyAction = event.getAction();
						
						// Example with HEADSETHOOK: a down at 0 ms schedules a long press for 1000
						// ms. An up at 200 ms cancels it and schedules a short press for 800 ms. A
						// down at 400 ms keeps the short press because the key matches, and an up
						// at 500 ms finds it pending and reports a double press. Without the
						// second press, the short press fires at 800 ms.
						if (keyAction == KeyEvent.ACTION_DOWN)
						{
						    // A down of a different key withdraws the earlier key's pending short
						    // press.
						    if ( event.getKeyCode() != m_pressKeyCode && m_shortPressTimerFuture != null )
						    {
								m_shortPressTimerFuture.cancel(true);
								m_shortPressTimerFuture = null;
						    }
						    
						    if ( m_longPressTimerFuture != null )
						    {
					   			m_longPressTimerFuture.cancel(true);
						    }
						    
		    				// Each down restarts the countdown, so a hold is measured from the
		    				// latest down.
		    				m_longPressTimerFuture = m_longPressTimer.schedule( m_longPressTimerTask, LONGPRESS_DELAY, TimeUnit.MILLISECONDS );
 							
 							m_pressKeyCode = event.getKeyCode();
						}
						else if (keyAction == KeyEvent.ACTION_UP)
						{
							if ( m_longPressTimerFuture != null )
				    		{
				    			m_longPressTimerFuture.cancel(true);
								m_longPressTimerFuture = null;
				    		}

				    		// After a long press fires, m_pressKeyCode is -1, so its release lands
				    		// here and only clears state.
				    		if ( event.getKeyCode() != m_pressKeyCode )
				    		{
						    	// key has changed, cancel any short press event
						    	if ( m_shortPressTimerFuture != null )
						    	{
						    		m_shortPressTimerFuture.cancel(true);
						    	}
								m_shortPressTimerFuture = null;
								m_pressKeyCode = -1;
				    		}
				    		else if ( m_shortPressTimerFuture != null )
					    	{
				    			System.out.println( "DOUBLE PRESS!" );

				    			m_shortPressTimerFuture.cancel(true);
				    			m_shortPressTimerFuture = null;
		    					onMediaButtonDoublePressedNative();
		    					
								m_pressKeyCode = -1;
		    				}
					    	else
					    	{
					    		m_shortPressTimerFuture = m_shortPressTimer.schedule( m_shortPressTimerTask, DOUBLEPRESS_DELAY, TimeUnit.MILLISECONDS );
					    	}
				    	}
	           		}
	         	}
       		}
        	else if ( intent.getAction().startsWith( "com.android.music." ) )
        	{
       			m_reregisterMediaButtonEventReceiverRunnable.run();
        	}
        	else if ( MEERUN_ACTION_VOLUME_CHANGED.equals(intent.getAction() ) )
        	{
           		System.out.println( "BW - Got VOLUME CHANGED action" );
        	}
        }
    };
    
	/**
	 * Milliseconds: how long a hold must last for a long press, and how long after a release a
	 * second release still counts as a double press.
	 */
	private static final long LONGPRESS_DELAY = 1000;
	private static final long DOUBLEPRESS_DELAY = 600;
    
    /**
     * Separate single-thread executors for the two press timers; their tasks touch state shared
     * with onReceive only under m_mediaButtonMutex.
     */
    private final ScheduledExecutorService m_longPressTimer = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService m_shortPressTimer = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> m_longPressTimerFuture = null;
    private ScheduledFuture<?> m_shortPressTimerFuture = null;
    /**
     * Key code of the press being sorted; -1 means no press, or one already reported.
     */
    private int m_pressKeyCode = -1;
    
    private final Activity m_activity;
    private final AudioManager m_audioManager;
    
    /**
     * Set only by start() and stop(); read by the trigger methods and, on the UI thread, by the
     * re-register runnable.
     */
    private boolean m_globalReceiverRegistered = false;

    private final long m_cppId;
    private Object m_mediaButtonMutex = new Object();
    
    /**
     * Has one thread, so the broadcasts and re-registrations scheduled by the trigger methods run
     * in order of their delays.
     */
    private final ScheduledExecutorService m_triggerMediaPlayerTimer = Executors.newSingleThreadScheduledExecutor();
    
    /**
     * Hops from the timer thread to the UI thread, then sends KEYCODE_MEDIA_PLAY_PAUSE as two
     * ACTION_MEDIA_BUTTON broadcasts, down then up, each flagged with IGNORE_ACTION_EXTRA.
     */
    private Runnable m_broadcastMediaPlayPauseRunnable = new Runnable()
    {
		@Override
		public void run()
		{
			m_activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					KeyEvent event;
		
					event = new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE );

					Intent intent = new Intent( Intent.ACTION_MEDIA_BUTTON );

					intent.putExtra( Intent.EXTRA_KEY_EVENT, event ); //EXTRA_KEY_EVENT = "android.intent.extra.KEY_EVENT"
					intent.putExtra( IGNORE_ACTION_EXTRA, true );
					
					m_activity.sendBroadcast( intent );
				
					event = new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE );

					intent = new Intent( Intent.ACTION_MEDIA_BUTTON );

					intent.putExtra( Intent.EXTRA_KEY_EVENT, event ); //EXTRA_KEY_EVENT = "android.intent.extra.KEY_EVENT"
					intent.putExtra( IGNORE_ACTION_EXTRA, true );

					m_activity.sendBroadcast( intent );
				}
			});
		}
    };
    
    /**
     * Same down/up broadcast pair, for KEYCODE_MEDIA_NEXT.
     */
    private Runnable m_broadcastMediaNextRunnable = new Runnable()
    {
		@Override
		public void run()
		{
			m_activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					KeyEvent event;
		
					event = new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT );

					Intent intent = new Intent( Intent.ACTION_MEDIA_BUTTON );

					intent.putExtra( Intent.EXTRA_KEY_EVENT, event ); //EXTRA_KEY_EVENT = "android.intent.extra.KEY_EVENT"
					intent.putExtra( IGNORE_ACTION_EXTRA, true );
					
					m_activity.sendBroadcast( intent );
				
					event = new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT );

					intent = new Intent( Intent.ACTION_MEDIA_BUTTON );

					intent.putExtra( Intent.EXTRA_KEY_EVENT, event ); //EXTRA_KEY_EVENT = "android.intent.extra.KEY_EVENT"
					intent.putExtra( IGNORE_ACTION_EXTRA, true );

					m_activity.sendBroadcast( intent );
				}
			});
		}
    };

    /**
     * Used by resume(), the trigger schedules and music-player broadcasts. The flag is checked on
     * the UI thread when the task runs, not when it is scheduled, so tasks left over after stop()
     * do nothing.
     */
    private Runnable m_reregisterMediaButtonEventReceiverRunnable = new Runnable()
    {
		@Override
		public void run()
		{
			m_activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					if ( m_globalReceiverRegistered )
					{
						ComponentName receiver = new ComponentName(m_activity.getPackageName(), RemoteControlReceiver.class.getName());
	
						m_audioManager.registerMediaButtonEventReceiver(receiver);
					}
				}
			});
		}
    };
    
    
	public static final String MEERUN_ACTION_MEDIA_BUTTON = "bwa.com.meerun.MEDIA_BUTTON";
	public static final String MEERUN_ACTION_VOLUME_CHANGED = "bwa.com.meerun.VOLUME_CHANGED";
	public static final String MEERUN_RESULT_EXCLUSIVE = "bwa.com.meerun.RESULT_EXCLUSIVE";
	/**
	 * Boolean extra set to true on the synthetic key broadcasts built above.
	 */
	public static final String IGNORE_ACTION_EXTRA = "bwa.com.meerun.IGNORE_ACTION_EXTRA";
}
