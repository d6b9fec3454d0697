/*
 * Posts a status-bar notification that opens launchClass when tapped. With intentData given, the
 * intent becomes an ACTION_VIEW of that image URI, which is also put in EXTRA_STREAM. The
 * notification is built with getNotification on API levels below 16 and build from 16 on, and
 * posted under notifyId.
 */
package com.calvifen.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class ToolbarNotifier {

    @SuppressWarnings("deprecation")
    public static void toolbarNotify(Context context, String contentTitle, String contentText, int icon,
                                     boolean autoCancel, int notifyId, Class<?> launchClass, Uri intentData) {

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notifyIntent = new Intent(context, launchClass);

        // Without intentData the intent just starts launchClass with no data or action.
        if (intentData != null){
            notifyIntent.setType("image/*");
            notifyIntent.setData(intentData);
            notifyIntent.putExtra(Intent.EXTRA_STREAM,intentData);
            notifyIntent.setAction(Intent.ACTION_VIEW);
        }

        // Request code 0 and no flags are used for every call.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setSmallIcon(icon)
                        .setContentIntent(pIntent)
                        .setAutoCancel(autoCancel);

        Notification mNotification = null;
        // Exactly one of these two branches runs for any API level, so mNotification is set before
        // it is used below.
        if (android.os.Build.VERSION.SDK_INT < 16){
            mNotification = mBuilder.getNotification();
        }

        if (android.os.Build.VERSION.SDK_INT > 15){
            mNotification = mBuilder.build();
        }

        // Replaces all flags with the ongoing flag, so a notification that does not auto-cancel
        // stays until it is cancelled by its id.
        if (!autoCancel) mNotification.flags = Notification.FLAG_ONGOING_EVENT;

        // Posting again with the same notifyId replaces the notification already shown.
        mNotifyMgr.notify(notifyId, mNotification);


    }

}
