/*
 * Shows one custom-layout notification for an update download and refreshes its progress bar and
 * text. showNotification builds and posts it once under a fixed id. updateProgress reuses the same
 * RemoteViews and Notification, so it must be called after showNotification.
 */
package com.talbeto.fish.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.talbeto.fish.R;

import java.util.HashMap;
import java.util.Map;

public class UpdateNotifier {

    private Context context;

    private NotificationManager notificationManager = null;
    private Notification notification = null;
    /**
     * Tracks ids already posted. Because the id is fixed, only the first showNotification call
     * builds anything.
     */
    private Map<Integer, Notification> notificationMap = null;
    private RemoteViews remoteViews;

    private int notificationId = 1234;

    public UpdateNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);//通知栏消息
        notificationMap = new HashMap<>();
    }

    public void showNotification(){
        if (!notificationMap.containsKey(notificationId)) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_update_notify);
            notification = new NotificationCompat.Builder(context).setContent(
                    remoteViews).build();
            notification.tickerText = "";
            notification.icon = R.mipmap.ic_launcher;
            notification.when = System.currentTimeMillis();
            // FLAG_AUTO_CANCEL removes the notification when the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(notificationId, notification);

            notificationMap.put(notificationId, notification);
        }
    }

    public void updateProgress(int progress){
        // Fills the download_percent format with text such as "45%". The bar's max is 100, so
        // progress is read as a value from 0 to 100.
        String label = String.format(context.getString(R.string.download_percent),
                                     progress+"%");
        remoteViews.setTextViewText(R.id.tvProcess, label);
        remoteViews.setProgressBar(R.id.pBar, 100, progress, false);
        notification.contentView = remoteViews;
        // Posting again under the same id replaces the shown notification instead of adding a new
        // one.
        notificationManager.notify(notificationId, notification);
        Log.e("tag",progress+"%");


    }


}
