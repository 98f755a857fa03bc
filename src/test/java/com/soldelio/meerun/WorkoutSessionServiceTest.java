/*
 * Checks that PlatformUtils.startForeground and stopForeground start and stop
 * WorkoutSessionService. It also checks that the service turns the title, text and exercise it is
 * given into its foreground notification. Robolectric only records a start request, so
 * startWorkout() takes the recorded intent and builds the service from it. It then runs onCreate
 * and one start command with flags 0 and start id 1.
 */
package com.soldelio.meerun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WorkoutSessionServiceTest
{
    private final Activity m_activity = Robolectric.buildActivity(MeeRunActivity.class).setup().get();
    private final PlatformUtils m_utils = new PlatformUtils(m_activity);

    private ServiceController<WorkoutSessionService> startWorkout(String exercise)
    {
        m_utils.startForeground("Workout", "5.2 km", exercise);
        Intent intent = shadowOf(m_activity.getApplication()).getNextStartedService();
        return Robolectric.buildService(WorkoutSessionService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void notificationShowsExerciseIconAndOpensActivityUntilStopped()
    {
        ServiceController<WorkoutSessionService> controller = startWorkout("biking");
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The exercise picks the small icon, here the biking one.
        assertEquals(R.drawable.notify_biking_small, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals("Workout", shadowOf(notification).getContentTitle());
        assertEquals("5.2 km", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens MeeRunActivity.
        assertEquals(MeeRunActivity.class.getName(), tap.getComponent().getClassName());

        NotificationManager manager = (NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        // Robolectric only records the stop request, so the test destroys the service itself, and
        // only then is the notification gone.
        m_utils.stopForeground();
        assertEquals(WorkoutSessionService.class.getName(),
                shadowOf(m_activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void unknownExerciseGetsRunningIcon()
    {
        Notification notification = shadowOf(startWorkout("juggling").get()).getLastForegroundNotification();
        // An exercise with no icon of its own falls back to the running icon.
        assertEquals(R.drawable.notify_running_small, notification.getSmallIcon().getResId());
    }
}
