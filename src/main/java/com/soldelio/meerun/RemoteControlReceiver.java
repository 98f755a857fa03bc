/*
 * Turns system media-button and volume-change broadcasts into broadcasts with the app's own
 * actions. A media-button intent carrying a key event is re-sent with that event, and an ordered
 * broadcast is then aborted so later receivers do not get it. Intents marked with the ignore extra
 * are left to continue.
 */
package com.soldelio.meerun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		if( Intent.ACTION_MEDIA_BUTTON.equals( intent.getAction() ) )
		{
			// check if ignorable
			boolean ignorable = intent.getBooleanExtra( "bwa.com.meerun.IGNORE_ACTION_EXTRA", false );

			if( ignorable )
			{
				// abort removal
				if( isOrderedBroadcast() )
				{
					// Undoes any earlier abort so the marked intent keeps travelling down the
					// ordered broadcast.
					clearAbortBroadcast();
				}
			}
			else
			{
				KeyEvent event = intent.getParcelableExtra( Intent.EXTRA_KEY_EVENT );

				if( event != null )
				{
					// Only the key event is copied, and other extras of the original intent are
					// not forwarded.
					final Intent newIntent = new Intent( "bwa.com.meerun.MEDIA_BUTTON" );
					newIntent.putExtra( Intent.EXTRA_KEY_EVENT, event );

					context.sendBroadcast( newIntent );

					if( isOrderedBroadcast() )
					{
						abortBroadcast();
					}
				}
			}
		}
		else if( intent.getAction().equals( "android.media.VOLUME_CHANGED_ACTION" ) )
		{
			// The rebroadcast carries no extras, so listeners must query the volume themselves.
			final Intent newIntent = new Intent( "bwa.com.meerun.VOLUME_CHANGED" );
			context.sendBroadcast( newIntent );
		}
	}

}
