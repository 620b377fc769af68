/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed registration token is stored in
 * AppPreferences, and each incoming message's data payload is read for title, body, badge and url.
 * The badge count is saved and pushed to the launcher icon, the default channel is registered, and
 * then one of two builders posts the notification. A non-empty url gives a notification that opens
 * the link, after maybeAttachAuth may append login parameters for the client's own https domain;
 * otherwise the notification opens HomeActivity. Message handling logs and swallows failures at
 * each level, so a bad message does not stop the service.
 */
package com.quamelia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quamelia.BuildConfig;
import com.quamelia.HomeActivity;
import com.quamelia.R;
import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Receives push messages and shows them as notifications.
 *
 */
public class UFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "UFirebaseMessagingService";
    /**
     * Fixed ids per notification kind: a new link notification replaces the previous link one, and
     * a new plain one replaces the previous plain one, but one of each can be shown side by side.
     */
    private static final int NOTIF_ID_URL = 1001;
    private static final int NOTIF_ID_MESSAGE = 1002;

    @Override
    public void onNewToken(@NonNull String token) {
        Log.i(TAG, "Got new token");
        AppPreferences appPrefs = new AppPreferences(this);
        // The token is kept for later use as the deviceID parameter in maybeAttachAuth, and the
        // device is then flagged as registered.
        appPrefs.setRegId(token);
        appPrefs.setDeviceRegistered();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Log.i(TAG, "Message id: " + message.getMessageId());

            // Treat as data payload
            Map<String, String> data = message.getData();
            // Only the data map is read, and a missing key gives null; any notification block in
            // the message is not read here.
            String title = safe(data, "title");
            String bodyText = safe(data, "body");
            String badgeCountStr = safe(data, "badge");
            String url = safe(data, "url");
            // A missing or unparseable badge value becomes 0, so " 7 " gives 7 and "seven" gives
            // 0.
            int badgeCount = parseIntSafe(badgeCountStr, 0);

            // The raw string is persisted only when the key is present, but the launcher badge
            // below is applied either way, with 0 when the key is absent.
            if (badgeCountStr != null) {
                new AppPreferences(this).setBadgeCount(badgeCountStr);
            }
            // Launcher badge support varies by device, so a failure here is logged and the
            // notification is still posted.
            try {
                ShortcutBadger.applyCount(this, badgeCount);
            } catch (Throwable badgeErr) {
                Log.w(TAG, "Badge apply failed", badgeErr);
            }

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = BuildConfig.DEFAULT_CHANNEL_ID;
            ensureChannel(nm, channelId);

            if (url != null && !url.isEmpty()) {
                String safeTitle = titleOrFallback(title, "Open link");
                sendNotificationWithUrl(nm, safeTitle, url, badgeCount);
            } else {
                String safeTitle = titleOrFallback(title, getString(R.string.app_name));
                String safeBody = bodyText != null ? bodyText : "You have a new message";
                sendNormalNotification(nm, safeTitle, safeBody, badgeCount);
            }
        } catch (Throwable onMsgErr) {
            Log.e(TAG, "onMessageReceived error", onMsgErr);
        }
    }

    private static String safe(Map<String, String> map, String key) {
        return (map != null && map.containsKey(key)) ? map.get(key) : null;
    }

    private static String titleOrFallback(String title, String fallback) {
        return (title != null && !title.isEmpty()) ? title : fallback;
    }

    private static int parseIntSafe(String s, int def) {
        try {
            return s != null ? Integer.parseInt(s.trim()) : def;
        } catch (NumberFormatException nfe) {
            return def;
        }
    }

    private static void ensureChannel(NotificationManager nm, String channelId) {
        if (nm == null) return;
        // The channel name is the id itself. Registering an existing id again on each message
        // leaves its user-visible settings as they were first created.
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(true);
        channel.enableLights(false);
        nm.createNotificationChannel(channel);
    }

    private void sendNotificationWithUrl(NotificationManager nm, String title, String rawUrl, int badgeCount) {
        try {
            // The view intent carries the URL, which may have been extended. With request code 0
            // and FLAG_CANCEL_CURRENT, an earlier matching pending intent is cancelled and
            // replaced.
            String finalUrl = maybeAttachAuth(rawUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
            PendingIntent pending = PendingIntent.getActivity(this, 0, i,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, BuildConfig.DEFAULT_CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_transparent)
                    .setContentTitle(title)
                    .setContentText("Tap to view")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setVibrate(new long[]{300, 200, 300, 200})
                    .setNumber(badgeCount)
                    .setColor(Color.WHITE)
                    .setContentIntent(pending)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            Notification n = b.build();
            n.defaults |= Notification.DEFAULT_VIBRATE;
            nm.notify(NOTIF_ID_URL, n);
        } catch (Throwable err) {
            Log.e(TAG, "sendNotificationWithUrl error", err);
        }
    }

    private void sendNormalNotification(NotificationManager nm, String title, String body, int badgeCount) {
        try {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The message body reaches HomeActivity under the extra key title.
            intent.putExtra("title", body);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder b = new NotificationCompat.Builder(this, BuildConfig.DEFAULT_CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_transparent)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setSound(sound)
                    .setVibrate(new long[]{300, 200, 300, 200})
                    .setNumber(badgeCount)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            nm.notify(NOTIF_ID_MESSAGE, b.build());
        } catch (Throwable notifErr) {
            Log.e(TAG, "sendNormalNotification error", notifErr);
        }
    }

    /**
     * Appends login parameters to the URL when it points to a site that needs them: the client's
     * own domain, over https.
     */
    private String maybeAttachAuth(String url) {
        try {
            AppPreferences ap = new AppPreferences(this);
            String host = url == null ? null : Uri.parse(url).getHost();
            // The URL must start with https, and the host must be the client's domain followed by
            // one final label, optionally with subdomains in front. If CLIENT were demo,
            // m.demo.org and demo.org match, while demo.co.uk and demo.org.net do not.
            if (host != null && url.startsWith("https://") && host.matches("(.+\\.)?" + BuildConfig.CLIENT + "\\.[^.]+")) {
                String username = ap.getUsername();
                String regId = ap.getRegId();
                String password = ap.getPassword();
                String passwordMd5 = StringUtils.getMD5(password);

                // Simple username/password
                if (BuildConfig.CLIENT.equalsIgnoreCase("ibew8") ||
                        BuildConfig.CLIENT.equalsIgnoreCase("ibew465")) {
                    // Two client builds get the plain stored password and no deviceID. Fragments
                    // here and below start with &, so they extend a query string already in the
                    // URL; a null username or password is concatenated as the text null in this
                    // branch.
                    return url + "&action=applogin&username=" + username + "&password=" + password;
                }

                // If URL already has SID, append it
                if (BuildConfig.CLIENT.equalsIgnoreCase("ibewlocal531")) {
                    // When the URL already contains SID=, the stored SID is appended directly to
                    // its end, so a URL ending in SID= receives the value, and no login parameters
                    // are added.
                    if (url.contains("SID=")) {
                        return url + ap.getSID();
                    }
                    // This client sends the plain password and the device token; only the username
                    // is trimmed.
                    return url + "&action=applogin&username=" + trimOrEmpty(username) +
                            "&password=" + password + "&deviceID=" + regId;
                }

                // Default: hashed password + deviceID
                return url + "&action=applogin&username=" + trimOrEmpty(username) +
                        "&password=" + trimOrEmpty(passwordMd5) + "&deviceID=" + regId;
            }
        } catch (Throwable e) {
            // Any failure while reading preferences or hashing falls back to the unchanged URL.
            Log.w(TAG, "Auth param build failed; using original URL", e);
        }
        // A null URL, or one that fails the https or domain test, is returned unchanged.
        return url;
    }

    private static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

}
