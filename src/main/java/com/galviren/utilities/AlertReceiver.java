package com.galviren.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.SplashActivity;
import com.galviren.controls.AlarmCustom;

/**
 * Receives the local alarms: the 2-hour and 15-minute appointment reminders set by HomeActivity
 * and the birthday greeting set by AlarmCustom. Each one is shown as a notification that opens
 * the app. The birthday also records, for its user, that it was shown, which is what
 * AlarmCustom.check_notification_status reads.
 */
public class AlertReceiver extends BroadcastReceiver {

    // GcmIntentService uses id 1, so the local notifications do not replace a push.
    private static final int NOTIFICATION_ID_CITA = 2;
    private static final int NOTIFICATION_ID_CUMPLEANOS = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(AlarmCustom.EXTRA_BIRTHDAY_LOCAL_NOTI, false)) {
            context.getSharedPreferences(AlarmCustom.PREFERENCES_NOTIFICATIONS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(AlarmCustom.BIRTHDAY_NOTIFIED, true)
                    .putString(AlarmCustom.USER_TAG, intent.getStringExtra(AlarmCustom.EXTRA_BIRTHDAY_USER))
                    .apply();
            sendNotification(context, intent.getStringExtra(AlarmCustom.EXTRA_BIRTHDAY_MESSAGE),
                    NOTIFICATION_ID_CUMPLEANOS);
        } else if (intent.getBooleanExtra(HomeActivity.EXTRA_LOCAL_NOTIFICATION, false)) {
            sendNotification(context, intent.getStringExtra(HomeActivity.EXTRA_NOTIFICATION_MESSAGE),
                    NOTIFICATION_ID_CITA);
        }
    }

    // Built like GcmIntentService.sendNotification, opening the app from its start screen.
    private void sendNotification(Context context, String msg, int notificationId) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_notify_msg)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true)
                        .setContentText(msg);
        mBuilder.setContentIntent(contentIntent);

        notificationManager.notify(notificationId, mBuilder.build());
    }
}
