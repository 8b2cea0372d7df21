/*
 * Schedules or cancels local notification alarms that deliver a broadcast to WuLinAlarmBroadCast,
 * carrying the id and message text. A notification type chooses between a one-shot alarm some
 * seconds from now and an alarm repeating every notiInterval days at a set hour and minute,
 * optionally on a given weekday. Repeating types are also saved to SharedPreferences first, so
 * WuLinBootAlarmBroadCast can rebuild them after a reboot. Every system call goes through the
 * context returned by BaseActivity.getContext().
 */
package com.misarel.wulin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.misarel.android.BaseActivity;

import java.util.Calendar;

public class WuLinNoticeUtil {
    /**
     * Type codes compared against notiType: a one-shot delay, a daily repeat, or a weekly repeat.
     */
    public static int kDelayOnce = 0;
    public static int kDayCircle = 1;
    public static int kWeekCircle = 2;

    public static void registerLocalNotification(int notiId, int notiType,
                                                 int notiDay, int notiHour, int notiMin, int timeFromNow,
                                                 int notiInterval, String timeZone, String notiText,
                                                 Boolean isCancelNoti) {
        Calendar calendar = Calendar.getInstance();

        Context context = BaseActivity.getContext();
        Intent alarmIntent = new Intent(context, WuLinAlarmBroadCast.class);
        alarmIntent.setAction("wulinLocalNotification");
        alarmIntent.putExtra("notiId", notiId);
        alarmIntent.putExtra("msg", notiText);
        // Only repeating types are persisted, and the cancel flag is stored too. The boot receiver
        // then cancels rather than re-arms a notification that was switched off.
        if (notiType == kDayCircle || notiType == kWeekCircle) {

            SharedPreferences settings = BaseActivity.getContext().getSharedPreferences(
                    "wulinRepeatingNotiInfoSP" + notiId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("notiId", notiId);
            editor.putString("msg", notiText);
            editor.putInt("notiType", notiType);
            editor.putInt("notiDay", notiDay);
            editor.putInt("notiHour", notiHour);
            editor.putInt("notiMin", notiMin);
            editor.putInt("notiInterval", notiInterval);
            editor.putBoolean("isCancelNoti", isCancelNoti);
            // commit writes synchronously, so the record exists before the alarm is set.
            editor.commit();

        }
        // notiId as the request code keeps one alarm per id; registering the same id again
        // replaces its extras and schedule.
        PendingIntent pi = PendingIntent.getBroadcast(BaseActivity.getContext(),
                notiId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) BaseActivity.getContext().
                getSystemService(Context.ALARM_SERVICE);

        if (notiType == kDayCircle || notiType == kWeekCircle) {
            long systemTime = System.currentTimeMillis();
            calendar.setTimeInMillis(System.currentTimeMillis());

            if (notiType == kWeekCircle) {
                calendar.set(Calendar.DAY_OF_WEEK, notiDay);
            }
            calendar.set(Calendar.HOUR_OF_DAY, notiHour);
            calendar.set(Calendar.MINUTE, notiMin);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            long selectTime = calendar.getTimeInMillis();
            // A time already past today (or this week) is pushed forward by notiInterval days.
            // With a weekly type and an interval of 7, a Monday target on a Wednesday becomes next
            // Monday.
            if (systemTime > selectTime) {
                calendar.add(Calendar.DAY_OF_MONTH, notiInterval);
                selectTime = calendar.getTimeInMillis();
            }
            if (isCancelNoti) {
                am.cancel(pi);
            } else {
                // The repeat period is notiInterval days in milliseconds.
                am.setRepeating(AlarmManager.RTC_WAKEUP, selectTime,
                        notiInterval * AlarmManager.INTERVAL_DAY, pi);
            }

        } else if (notiType == kDelayOnce) {
            long selectTime;
            calendar.setTimeInMillis(System.currentTimeMillis());
            // timeFromNow counts seconds, so 3600 fires one hour from now.
            calendar.add(Calendar.SECOND, timeFromNow);
            selectTime = calendar.getTimeInMillis();

            if (isCancelNoti) {
                // Cancelling works because the PendingIntent matches the one built on
                // registration.
                am.cancel(pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP,
                        selectTime, pi);
            }
        }
    }
}
