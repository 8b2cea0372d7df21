/*
 * Restores repeating notification alarms after the device restarts, since alarms registered with
 * AlarmManager do not survive a reboot. On the boot broadcast it reads the SharedPreferences
 * records that WuLinNoticeUtil.registerLocalNotification writes for daily and weekly
 * notifications. For each stored record it rebuilds the same broadcast PendingIntent to
 * WuLinAlarmBroadCast. It then either cancels that alarm or arms it again with the same next-time
 * calculation the utility uses.
 */
package com.misarel.wulin;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

@SuppressLint("NewApi")
public class WuLinBootAlarmBroadCast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the boot-completed broadcast does any work; other actions fall through untouched.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            int i =1;
            // Records are named by notification id, so only ids 1 to 20 are looked up and
            // restored.
            for(;i<=20;i++){
                SharedPreferences settings = context.getSharedPreferences(
                        "wulinRepeatingNotiInfoSP" + i, Context.MODE_PRIVATE);
                int notiId = settings.getInt("notiId", -1);
                String msg = settings.getString("msg", "no msg");
                int notiType = settings.getInt("notiType", 0);
                int notiDay = settings.getInt("notiDay", 0);
                int notiHour = settings.getInt("notiHour", 0);
                int notiMin = settings.getInt("notiMin", 0);
                int notiInterval = settings.getInt("notiInterval", 0);
                boolean isCancelNoti = settings.getBoolean("isCancelNoti", false);
                // A notiId of -1 is the default, meaning no record was ever stored under this
                // name.
                if (notiId != -1) {
                    Log.i("重新注册通知","++++++++++++:"+notiId+"-"+msg+"-"+notiType+"-"+notiHour+"-"+notiMin);
                    Calendar calendar = Calendar.getInstance();
                    Intent alarmIntent = new Intent(context, WuLinAlarmBroadCast.class);
                    alarmIntent.setAction("wulinLocalNotification");
                    alarmIntent.putExtra("notiId", notiId);
                    alarmIntent.putExtra("msg", msg);
                    // The same component, action and request code (notiId) make this PendingIntent
                    // match the one registered earlier. FLAG_UPDATE_CURRENT refreshes its extras,
                    // and cancel or setRepeating then acts on that single alarm.
                    PendingIntent pi = PendingIntent.getBroadcast(context,
                            notiId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    long systemTime = System.currentTimeMillis();
                    calendar.setTimeInMillis(System.currentTimeMillis());

                    if (notiType == WuLinNoticeUtil.kWeekCircle) {
                        // For weekly notifications the stored day is pinned within the current
                        // calendar week before the time of day is applied.
                        calendar.set(Calendar.DAY_OF_WEEK, notiDay);
                    }
                    calendar.set(Calendar.HOUR_OF_DAY, notiHour);
                    calendar.set(Calendar.MINUTE, notiMin);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    long selectTime = calendar.getTimeInMillis();
                    // If the target time has already passed, it moves forward by notiInterval
                    // days. For example, at 10:00 with notiHour 9 and an interval of 1, the first
                    // alarm fires at 9:00 tomorrow.
                    if (systemTime > selectTime) {
                        calendar.add(Calendar.DAY_OF_MONTH, notiInterval);
                        selectTime = calendar.getTimeInMillis();
                    }
                    if (isCancelNoti) {
                        am.cancel(pi);
                    } else {
                        // The interval is stored in days and converted to milliseconds here.
                        am.setRepeating(AlarmManager.RTC_WAKEUP, selectTime,
                                notiInterval * AlarmManager.INTERVAL_DAY, pi);
                    }
                }

            }



        }
    }

}
