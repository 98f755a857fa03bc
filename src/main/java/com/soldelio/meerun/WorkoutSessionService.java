/*
 * Runs as a started service that puts the process in the foreground with a notification built from
 * the title, message and exercise extras sent by PlatformUtils.startForeground. The exercise name
 * picks the small icon, and tapping the notification opens MeeRunActivity.
 * PlatformUtils.stopForeground calls stopService, whose onDestroy drops foreground state and
 * removes the notification.
 */
package com.soldelio.meerun;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * This is the service that keeps the app running when it is put to the background. 
 */
public class WorkoutSessionService extends Service
{
	/**
	 * These keys are shared with PlatformUtils.startForeground, which fills them.
	 */
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	public static final String EXTRA_ACTIVITY = "EXTRA_ACTIVITY";

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		String title = intent.getStringExtra( EXTRA_TITLE );
		String message = intent.getStringExtra( EXTRA_MESSAGE );
		String exerciseName = intent.getStringExtra( EXTRA_ACTIVITY );

		start( title, message, exerciseName );

		// If the process is killed, the system does not recreate the service. onStartCommand
		// therefore never runs again with a null intent from a restart.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy( )
	{
		// The service also leaves the foreground when it is destroyed, so stopService alone
		// removes the notification.
		stop( );
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		// Return null because this is a pure started service.
		return null;
	}

	private void start( String title, String message, String exerciseName )
	{
		System.out.println( "WorkoutSessionService.start(" + title + ", " + message + ")" );

		// The running icon is the fallback. Matching uses exact, case-sensitive equals, so
		// "Biking" or an unlisted name keeps this default, and the order of the checks does not
		// matter.
		int smallIcon = R.drawable.notify_running_small;

		if( exerciseName.equals( "badminton" ) )
			smallIcon = R.drawable.notify_badminton_small;
		else if( exerciseName.equals( "biking" ) )
			smallIcon = R.drawable.notify_biking_small;
		else if( exerciseName.equals( "canoeing" ) )
			smallIcon = R.drawable.notify_canoeing_small;
		else if( exerciseName.equals( "climbingStairs" ) )
			smallIcon = R.drawable.notify_climbingstairs_small;
		else if( exerciseName.equals( "driving" ) )
			smallIcon = R.drawable.notify_driving_small;
		else if( exerciseName.equals( "flying" ) )
			smallIcon = R.drawable.notify_flying_small;
		else if( exerciseName.equals( "golf" ) )
			smallIcon = R.drawable.notify_golf_small;
		else if( exerciseName.equals( "gymastics" ) )
			smallIcon = R.drawable.notify_gymnastics_small;
		else if( exerciseName.equals( "handbike" ) )
			smallIcon = R.drawable.notify_handbike_small;
		else if( exerciseName.equals( "hiking" ) )
			smallIcon = R.drawable.notify_hiking_small;
		else if( exerciseName.equals( "indoors" ) )
			smallIcon = R.drawable.notify_indoors_small;
		else if( exerciseName.equals( "motorbiking" ) )
			smallIcon = R.drawable.notify_motorbiking_small;
		else if( exerciseName.equals( "mountainBiking" ) )
			smallIcon = R.drawable.notify_mountainbiking_small;
		else if( exerciseName.equals( "nordicWalking" ) )
			smallIcon = R.drawable.notify_nordicwalking_small;
		else if( exerciseName.equals( "sailing" ) )
			smallIcon = R.drawable.notify_sailing_small;
		else if( exerciseName.equals( "skating" ) )
			smallIcon = R.drawable.notify_skating_small;
		else if( exerciseName.equals( "skiingCrossCountry" ) )
			smallIcon = R.drawable.notify_skiingcrosscountry_small;
		else if( exerciseName.equals( "skiing" ) )
			smallIcon = R.drawable.notify_skiing_small;
		else if( exerciseName.equals( "spinbike" ) )
			smallIcon = R.drawable.notify_spinbike_small;
		else if( exerciseName.equals( "squash" ) )
			smallIcon = R.drawable.notify_squash_small;
		else if( exerciseName.equals( "strengthTraining" ) )
			smallIcon = R.drawable.notify_strengthtraining_small;
		else if( exerciseName.equals( "swimming" ) )
			smallIcon = R.drawable.notify_swimming_small;
		else if( exerciseName.equals( "tennis" ) )
			smallIcon = R.drawable.notify_tennis_small;
		else if( exerciseName.equals( "treadmill" ) )
			smallIcon = R.drawable.notify_treadmill_small;
		else if( exerciseName.equals( "walking" ) )
			smallIcon = R.drawable.notify_walking_small;
		else if( exerciseName.equals( "weightlifting" ) )
			smallIcon = R.drawable.notify_weightlifting_small;
		else if( exerciseName.equals( "wheelchair" ) )
			smallIcon = R.drawable.notify_wheelchair_small;

		// The large logo bitmap is decoded from resources again on every start.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( this )
				.setContentTitle( title )
				.setContentText( message )
				.setSmallIcon( smallIcon )
				.setLargeIcon( BitmapFactory.decodeResource( this.getResources( ), R.drawable.white_logo ) );

		Intent activityIntent = new Intent( this, MeeRunActivity.class );

		// Request code 0 and no flags are used. Repeated starts get an equivalent PendingIntent,
		// because the activity intent never changes.
		PendingIntent internalIntent = PendingIntent.getActivity( this, 0, activityIntent, 0 );
		// bring back the activity when the notification is pressed
		notificationBuilder.setContentIntent( internalIntent );

		Notification notificationObj = notificationBuilder.build( );

		// A fixed id means each new start replaces the same notification instead of adding another
		// one.
		int id = 1664;

		// Making this service run in the foreground, supplying the ongoing
		// notification to be shown to the user while in this state.
		startForeground( id, notificationObj );
	}

	private void stop( )
	{
		System.out.println( "WorkoutSessionService.stop()" );
		// Passing true removes the notification as well as ending foreground state.
		stopForeground( true );
	}

}
