/*
 * Tests WuLinNoticeUtil.registerLocalNotification against Robolectric's AlarmManager shadow.
 * One-off notifications set a single alarm. Daily and weekly ones set repeating alarms and save
 * their details in SharedPreferences named "wulinRepeatingNotiInfoSP<id>", which a BOOT_COMPLETED
 * broadcast reads to set them again. Firing an alarm posts a notification whose id is the
 * registered id. The register helper fixes the argument order: id, type, weekday, hour, minute,
 * seconds from now, interval in days, text and cancel flag.
 */
package com.misarel.wulin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WuLinNoticeUtilTest {

    private Context context;
    private AlarmManager alarmManager;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        context = TestApp.launch().get();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(alarmManager);
    }

    @Test
    public void onceSetsAnAlarmAndSavesNothing() {
        // Taken before registering. The trigger is checked within 1000 ms of now + 90 s.
        long now = System.currentTimeMillis();
        register(5, WuLinNoticeUtil.kDelayOnce, 0, 0, 0, 90, 0, "once", false);

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now + 90_000, alarm.triggerAtTime, 1000);
        assertEquals(0, alarm.interval);
        // A one-off notification saves nothing, so nothing exists for a reboot to restore.
        assertTrue(context.getSharedPreferences("wulinRepeatingNotiInfoSP5", 0).getAll().isEmpty());
    }

    @Test
    public void repeatingAlarmsAreSavedAndSetAtTheirTime() {
        // Hour 0, minute 0 today has already passed, so the first trigger moves forward by the
        // 2-day interval. It is checked within one hour of midnight + 2 days.
        Calendar passed = todayAtMidnight();

        register(1, WuLinNoticeUtil.kDayCircle, 0, 0, 0, 0, 2, "daily", false);
        ScheduledAlarm daily = alarms.getNextScheduledAlarm();
        assertEquals(passed.getTimeInMillis() + 2 * AlarmManager.INTERVAL_DAY, daily.triggerAtTime,
                3600_000);
        assertEquals(2 * AlarmManager.INTERVAL_DAY, daily.interval);
        // The text is saved under key "msg" for restoring on boot.
        assertEquals("daily", context.getSharedPreferences("wulinRepeatingNotiInfoSP1", 0)
                .getString("msg", null));
    }

    @Test
    public void weeklyAlarmsFallOnTheirWeekday() {
        // Yesterday's weekday at 0:00 comes next in six days.
        Calendar next = todayAtMidnight();
        next.add(Calendar.DAY_OF_MONTH, 6);

        // The weekday argument takes Calendar.DAY_OF_WEEK values. The trigger must be exactly 0:00
        // six days from today.
        register(2, WuLinNoticeUtil.kWeekCircle, next.get(Calendar.DAY_OF_WEEK), 0, 0, 0, 7,
                "weekly", false);
        ScheduledAlarm weekly = alarms.getNextScheduledAlarm();
        assertEquals(next.getTimeInMillis(), weekly.triggerAtTime);
        assertEquals(7 * AlarmManager.INTERVAL_DAY, weekly.interval);

        // The alarm is cancelled and a boot is sent, and the same trigger time must come back from
        // the saved details.
        alarmManager.cancel(weekly.operation);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(next.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void cancelRemovesTheAlarmAndOtherTypesDoNothing() {
        register(1, WuLinNoticeUtil.kDayCircle, 0, 8, 0, 0, 1, "daily", false);
        // The second call, with cancel true, removes the alarm and records isCancelNoti = true in
        // the preferences rather than clearing them.
        register(1, WuLinNoticeUtil.kDayCircle, 0, 8, 0, 0, 1, "daily", true);
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(context.getSharedPreferences("wulinRepeatingNotiInfoSP1", 0)
                .getBoolean("isCancelNoti", false));

        // Type 7 sets no alarm and saves nothing.
        register(9, 7, 0, 8, 0, 60, 1, "other", false);
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(context.getSharedPreferences("wulinRepeatingNotiInfoSP9", 0).getAll().isEmpty());
    }

    @Test
    public void firedAlarmShowsTheNotification() {
        register(3, WuLinNoticeUtil.kDelayOnce, 0, 0, 0, 10, 0, "the guild calls", false);

        // Firing hands the alarm's intent to its receiver, and idle lets that receiver post the
        // notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is found under the registered id, 3.
        Notification notification = shadowOf(manager).getNotification(3);
        assertEquals("the guild calls", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getString(R.string.app_name),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(WuLin.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootSetsSavedRepeatingAlarmsAgain() {
        register(3, WuLinNoticeUtil.kDayCircle, 0, 8, 30, 0, 1, "daily", false);
        register(20, WuLinNoticeUtil.kDayCircle, 0, 9, 0, 0, 3, "every third day", false);
        register(4, WuLinNoticeUtil.kDayCircle, 0, 10, 0, 0, 1, "cancelled", false);
        // Cancelling id 4 keeps its preferences with isCancelNoti set, and boot must skip it.
        register(4, WuLinNoticeUtil.kDayCircle, 0, 10, 0, 0, 1, "cancelled", true);
        // Id 21 is not set again on boot, while id 20 is.
        register(21, WuLinNoticeUtil.kDayCircle, 0, 11, 0, 0, 1, "beyond slot 20", false);
        // A reboot clears every alarm.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        assertNull(alarms.peekNextScheduledAlarm());

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> armed = new ArrayList<String>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each restored alarm's intent carries the notiId and msg extras. Its interval divided
            // by INTERVAL_DAY gives the day count.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            armed.add(intent.getIntExtra("notiId", -1) + " " + intent.getStringExtra("msg")
                    + " " + alarm.interval / AlarmManager.INTERVAL_DAY);
        }
        // A string sort puts "20 …" before "3 …" because '2' comes before '3'.
        armed.sort(null);
        assertEquals("[20 every third day 3, 3 daily 1]", armed.toString());
        assertFalse(armed.toString().contains("cancelled"));
    }

    private static Calendar todayAtMidnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static void register(int id, int type, int day, int hour, int min, int fromNow,
                                 int interval, String text, boolean cancel) {
        WuLinNoticeUtil.registerLocalNotification(id, type, day, hour, min, fromNow, interval, "",
                text, cancel);
    }
}
