/*
 * Turns an alarm broadcast into a status-bar notification. Only the action
 * "wulinLocalNotification" is handled; any other broadcast is ignored.
 */
package com.misarel.wulin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the local notification of an alarm set by WuLinNoticeUtil or WuLinBootAlarmBroadCast;
 * tapping it opens WuLin.
 */
public class WuLinAlarmBroadCast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("wulinLocalNotification".equals(action)) {
            // notiId defaults to 0 when absent. It serves both as the PendingIntent request code
            // and as the notification id, so a second alarm with the same id replaces the
            // notification already shown.
            int notiId = intent.getIntExtra("notiId", 0);
            String msg = intent.getStringExtra("msg");

            Intent launchIntent = new Intent(context, WuLin.class);
            // NEW_TASK is required when an activity is started from a non-activity context, such
            // as a receiver's.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent pi = PendingIntent.getActivity(context, notiId, launchIntent, 0);

            // Auto-cancel removes the notification once it is tapped; the message is both the text
            // and the ticker.
            Notification n = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(msg)
                    .setTicker(msg)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build();
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notiId, n);
        }
    }
}
