/*
 * Builds and posts notifications on one shared channel. showBigNotification downloads the picture,
 * then either adds a big picture style or falls back to showSmallNotification under the same fixed
 * id, so a later big notification replaces the earlier one. Both paths go through builder, which
 * wraps the caller's intent in a PendingIntent and sets the title, text passed through
 * Utilities.fromHtml and auto-cancel. They also go through manager, which creates the channel on
 * Android O and later before each notify.
 */
package com.calvoria.helpers.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.calvoria.helpers.utilities.Utilities;
import com.piegypt.app.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the push notifications: one with a big picture loaded from a URL, or a plain one. A tap
 * opens the given intent.
 */
public class MyNotificationManger {

    private static final String CHANNEL_ID = "app_messages";
    /**
     * A fixed id for big notifications, so each new one replaces the previous one instead of
     * stacking.
     */
    private static final int ID_BIG_NOTIFICATION = 0x0400;

    private Context mCtx;

    public MyNotificationManger(Context mCtx) {
        this.mCtx = mCtx;
    }

    /**
     * Loads the picture over the network, so call it off the main thread (as FCM does); when the
     * picture cannot be loaded the small notification is shown instead.
     */
    public void showBigNotification(String title, String message, String imageUrl, Intent intent) {
        Bitmap picture = getBitmapFromURL(imageUrl);
        if (picture == null) {
            showSmallNotification(title, message, intent, ID_BIG_NOTIFICATION);
            return;
        }
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                .setBigContentTitle(title)
                .setSummaryText(Utilities.fromHtml(message))
                .bigPicture(picture);
        NotificationCompat.Builder builder = builder(title, message, intent, ID_BIG_NOTIFICATION)
                .setLargeIcon(picture)
                .setStyle(style);
        // The same bitmap also serves as the large icon shown in the collapsed view.
        manager().notify(ID_BIG_NOTIFICATION, builder.build());
    }

    public void showSmallNotification(String title, String message, Intent intent, int id) {
        manager().notify(id, builder(title, message, intent, id).build());
    }

    private NotificationCompat.Builder builder(String title, String message, Intent intent, int id) {
        // FLAG_UPDATE_CURRENT lets a new notification with the same request code replace the
        // extras of the earlier PendingIntent. FLAG_IMMUTABLE exists only from API 23 (M), hence
        // the version check.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The notification id doubles as the request code, so notifications with different ids get
        // separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(mCtx, id, intent, flags);
        return new NotificationCompat.Builder(mCtx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notf_icon)
                .setContentTitle(title)
                .setContentText(Utilities.fromHtml(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    private NotificationManager manager() {
        NotificationManager manager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again changes nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mCtx.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }

    /**
     * The decoded image, or null when it cannot be downloaded or decoded.
     */
    private Bitmap getBitmapFromURL(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            // A malformed or null URL throws here and ends in the catch below, which returns null.
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                // decodeStream returns null for data that is not an image. The inner finally
                // closes the stream before the outer one disconnects.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
