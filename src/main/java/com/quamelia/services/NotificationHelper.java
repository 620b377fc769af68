/*
 * Builds and posts one high-importance notification that opens HomeActivity when tapped. Each
 * createNotification call registers the channel and then posts under notification id 0, so a newer
 * call replaces the notification left by the previous one.
 */
package com.quamelia.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.quamelia.HomeActivity;
import com.quamelia.R;

public class NotificationHelper {
    /**
     * Channel id, also set on the builder. Android keeps the lights and vibration settings a
     * channel had when it was first registered, so edits to the lines below only reach installs
     * where this channel does not exist yet.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    private static final int NOTIFICATION_ID = 1;
    private Context mContext;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;

    public NotificationHelper(Context mContext) {
        this.mContext = mContext;
    }

    public void createNotification(String title, String message) {
        /*Creates an explicit intent for an Activity in your app**/
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent resultIntent = new Intent(mContext, HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses the pending intent for request code 0 and refreshes its
        // extras; FLAG_IMMUTABLE stops the receiving side from altering it.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0 /* Request code */, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setColor(mContext.getResources().getColor(R.color.title_bg));
        mBuilder.setSmallIcon(R.drawable.icon_transparent);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher));
        // Auto-cancel is off, so the notification stays in the shade after the user taps it.
        mBuilder.setContentTitle(title).setContentText(message)
                .setAutoCancel(false)
                .setSound(alarmSound)
                .setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "QuameLia", NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        // The pattern alternates off and on durations in milliseconds, starting with a pause.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        mNotificationManager.createNotificationChannel(notificationChannel);

        mNotificationManager.notify(0 /* ID of notification */, mBuilder.build());
    }
}
