/*
 * Checks the daily reminder chain through the shared preferences "cordoba_settings", the alarm
 * manager shadow and notification id 0. A boot broadcast arms an alarm whose pending intent starts
 * NotificationService. Firing it runs the service, which posts the reminder, stops itself and
 * leaves a single daily alarm. The service posts only when "last-date-reading-page" is before
 * today's local midnight, and its worker thread ends once it has stopped itself.
 */
package com.belbezo.android.alqurancordoba.service;

import static com.belbezo.android.alqurancordoba.TestContent.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import com.belbezo.android.alqurancordoba.HostServices;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.activity.QuranCordobaActivityV2;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest {

    /**
     * The preferences file name has to match the app's, since the tests seed its keys before the
     * code under test reads them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("cordoba_settings", Context.MODE_PRIVATE);
    /**
     * The shadow records scheduled alarms and can fire them, which stands in for waiting on the
     * real clock.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    @Test
    public void bootArmsTheReminderThatNotifiesWhenNothingWasReadAndRearmsDaily() throws Exception {
        // the reminder time was set three days ago, an hour later in the day than now
        long notifTime = System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_DAY + 3600000L;
        // commit writes synchronously, so the boot receiver already sees the value.
        prefs.edit().putLong("notif-time", notifTime).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm boot = alarms.peekNextScheduledAlarm();
        // The alarm's operation is a PendingIntent whose saved intent must target
        // NotificationService.
        assertEquals(NotificationService.class.getName(), shadowOf(boot.operation).getSavedIntent().getComponent().getClassName());

        alarms.fireAlarm(boot);
        // HostServices.get returns null until the service exists, so the stopped-by-self check
        // only runs once there is an instance.
        until(() -> HostServices.get(NotificationService.class) != null
                && shadowOf(HostServices.get(NotificationService.class)).isStoppedBySelf());

        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.settings_notification_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.settings_notification_message), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A content intent can carry a stack of intents; the last one is the screen the tap opens.
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(QuranCordobaActivityV2.class.getName(), tap[tap.length - 1].getComponent().getClassName());

        // re-armed: one alarm, next at the reminder's time of day still ahead, then every day
        List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
        // After the service has run, exactly one alarm may remain scheduled.
        assertEquals(1, armed.size());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(notifTime);
        next.add(Calendar.DAY_OF_MONTH, 3);
        // The service reads its own clock, so up to a minute of drift from the expected trigger is
        // accepted.
        assertTrue(Math.abs(armed.get(0).triggerAtTime - next.getTimeInMillis()) < 60000L);
        assertEquals(AlarmManager.INTERVAL_DAY, armed.get(0).interval);
    }

    @Test
    public void remindsOnlyWhenTheLastReadingWasBeforeTodaysMidnight() throws Exception {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // One millisecond before today's midnight counts as a reading on an earlier day, so a
        // reminder is due.
        prefs.edit().putLong("last-date-reading-page", midnight.getTimeInMillis() - 1).commit();
        // No stop has happened yet, so any stop id above 0 marks the end of this run.
        int stops = runService(0);
        assertNotNull(shadowOf(notifications).getNotification(0));

        // Clears the first run's notification so the null check below reflects the second run
        // only.
        notifications.cancelAll();
        // A reading at the current time falls after midnight, so this run must post nothing.
        prefs.edit().putLong("last-date-reading-page", System.currentTimeMillis()).commit();
        runService(stops);
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    @Config(shadows = HostServices.SelfStop.class)
    public void theServiceEndsItsThreadOnceItHasStoppedItself() throws Exception {
        // Taken from an empty set, this is every service thread that already exists; later calls
        // count only threads added after it.
        Set<Thread> before = TestContent.serviceThreadsSince(Collections.emptySet());
        app.startService(new Intent(app, NotificationService.class));
        while (HostServices.get(NotificationService.class) == null) {
            // Single steps keep the service's stop from running in the same drain, so the thread
            // can still be counted while it lives.
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to its creation, before its stop can run
        }
        assertEquals(1, TestContent.serviceThreadsSince(before).size());
        // Both the instance and the added thread must be gone, so a thread left behind after the
        // stop fails the test.
        until(() -> HostServices.get(NotificationService.class) == null && TestContent.serviceThreadsSince(before).isEmpty());
    }

    /** Starts the service by its Intent and waits until it stops itself again; returns that stop's id. */
    private int runService(int lastStop) throws Exception {
        app.startService(new Intent(app, NotificationService.class));
        // Waiting for a stop id above the previous one keeps the second run from passing on the
        // first run's stop.
        until(() -> HostServices.get(NotificationService.class) != null
                && shadowOf(HostServices.get(NotificationService.class)).getStopSelfId() > lastStop);
        return shadowOf(HostServices.get(NotificationService.class)).getStopSelfId();
    }
}
