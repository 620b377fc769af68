/*
 * Tests the app's push handling under Robolectric. Messages and new tokens reach the app by
 * starting the service the package manager resolves for the messaging action, and the
 * FirebaseMessagingService stub routes each intent by its action to onNewToken or
 * onMessageReceived. The tests then read the posted notifications through the shadow
 * NotificationManager, start the intents those notifications wrap, and check StubServer's
 * registration and badge maps. Each test starts from ServerTestBase's fresh data directory and
 * server, so the saved regid and the registered flag begin unset.
 */
package com.quamelia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.quamelia.services.NotificationHelper;
import com.quamelia.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends ServerTestBase {

    /** Starts the messaging service that the manifest registers, as the push host does. */
    private void deliver(Intent intent) throws Exception {
        // setPackage limits resolution to this app's own components; only the action matters here,
        // because the intent actually delivered is the one passed in.
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        // The class name comes from resolution, so the app's service class is never named here; if
        // nothing is registered for the action, resolveService returns null and this line throws
        // NullPointerException.
        String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        // create() runs onCreate, then startCommand(0, 1) runs onStartCommand with startId 1; the
        // stub dispatches by the delivered intent's action and then calls stopSelf(1).
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    /**
     * Arguments alternate key and value, so ("title", "News", "url", u) gives the extras
     * title=News and url=u; an odd count throws ArrayIndexOutOfBoundsException at keyValues[i +
     * 1], and no arguments gives a message with no data.
     */
    private void deliverMessage(String... keyValues) throws Exception {
        // The stub's onStartCommand checks this action to send the extras to onMessageReceived as
        // the message data.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (int i = 0; i < keyValues.length; i += 2) {
            message.putExtra(keyValues[i], keyValues[i + 1]);
        }
        deliver(message);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    /**
     * On a fresh install, launching home must register the token the FirebaseMessaging stub
     * creates and stores, and registration must stop once onNewToken has marked the device.
     */
    @Test
    public void tokenIsRegisteredUntilOnNewTokenMarksTheDevice() throws Exception {
        launchHome();
        // registrations is keyed by regid, so a size of 1 means every registerdevice.php request
        // carried one token, not that exactly one request was made.
        assertEquals(1, server.registrations.size());
        Map.Entry<String, Map<String, String>> registration = server.registrations.entrySet().iterator().next();
        assertEquals("com.quamelia", registration.getValue().get("appid"));
        assertEquals("1", registration.getValue().get("appversion"));
        assertEquals(prefs.getDeviceId(), registration.getValue().get("deviceid"));

        // The token delivered is the one the server already received, so afterwards the
        // preferences must hold that same regid.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", registration.getKey()));
        assertEquals(registration.getKey(), prefs.getRegId());
        assertTrue(prefs.isDeviceRegistered());
        // The map is cleared first, so an empty map after the second launch proves that launch
        // sent no registration.
        server.registrations.clear();
        launchHome();
        assertTrue(server.registrations.isEmpty());
    }

    @Test
    public void messageNotifiesAndOpensHomeWithMessageAlert() throws Exception {
        // The badge travels as the string "3", because the stub keeps every extra as a string, so
        // the test expects the app to turn it into notification.number 3.
        deliverMessage("title", "Meeting", "body", "Meeting tonight at 7", "badge", "3");
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Meeting", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Meeting tonight at 7", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.number);

        // getSavedIntent returns the intent inside the PendingIntent, so starting it replays what
        // tapping the notification would do.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        start(open);
        assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Meeting tonight at 7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A second path covers HomeActivity when it is already running and receives the same
        // intent through onNewIntent.
        ActivityController<HomeActivity> running = Robolectric.buildActivity(HomeActivity.class).setup();
        // settle lets the launch's fetches finish first, so any dialog they raise appears before
        // the reset below and not after it.
        settle();
        // reset drops the earlier dialog, so the next assertion can only pass if onNewIntent shows
        // a new one.
        ShadowAlertDialog.reset();
        running.newIntent(open);
        assertEquals("Meeting tonight at 7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void urlMessageOpensUrlWithLoginAndEmptyMessageFallsBack() throws Exception {
        // The username, password and regid are set so the expected link can carry them.
        prefs.updateUsernamePassword("member", "memberpass");
        prefs.setRegId("token1");
        String url = "https://www.iatse46.example/news.cfm?id=1";
        deliverMessage("title", "News", "url", url);
        Notification notification = notifications().getAllNotifications().get(0);
        // With no body in the message, the notification text is expected to be the tap prompt.
        assertEquals("Tap to view", notification.extras.getString(Notification.EXTRA_TEXT));
        // The page URL already has a query, so the login parameters follow with "&"; the password
        // is the MD5 hex of the plain password, as StringUtils.getMD5 gives it, and deviceID is
        // the regid.
        assertEquals(url + "&action=applogin&username=member&password=" + StringUtils.getMD5("memberpass") + "&deviceID=token1",
                shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        // Neither the same host over plain http nor another host whose query only mentions the
        // site may get login parameters; both links must come back unchanged.
        for (String other : new String[]{"http://www.iatse46.example/news.cfm?id=1", "https://www.other.example/news.cfm?site=iatse46"}) {
            deliverMessage("title", "News", "url", other);
            assertEquals(other, shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent().getDataString());
        }

        // Cancelling everything empties the shadow's list, so get(0) below can only be the
        // notification posted by the empty message.
        app.getSystemService(NotificationManager.class).cancelAll();
        // A message with no extras reaches onMessageReceived with empty data; a default title and
        // a generic text are expected.
        deliverMessage();
        notification = notifications().getAllNotifications().get(0);
        assertEquals("IATSE 46", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have a new message", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void resumeClearsNotificationsAndServerBadgeIsReset() throws Exception {
        prefs.setRegId("token1");
        // The server's badge for token1 starts at 4, so a later 0 can only come from a
        // resetbadgecount.php request for that regid.
        server.badges.put("token1", 4);
        // The helper is called directly, with no push involved, to check what its notification
        // opens.
        new NotificationHelper(app).createNotification("Dues", "Dues are due");
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Dues", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Launching home must both clear the posted notifications and reset the server's badge
        // count.
        launchHome();
        assertEquals(0, notifications().size());
        assertEquals(Integer.valueOf(0), server.badges.get("token1"));
    }

    @Test
    public void receiverLogsPushOffTheMainThreadAndIgnoresOtherActions() throws Exception {
        // println runs on whatever thread writes the log, so the thread is handed back through an
        // AtomicReference.
        AtomicReference<Thread> logged = new AtomicReference<>();
        // ShadowLog.stream gets every log line; the override discards output and records the
        // thread that logs the push text.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("Processing push: hello")) logged.set(Thread.currentThread());
            }
        };
        // Called directly with another action and the same extra, the receiver is expected to log
        // nothing, which the count on the tag checks below.
        new MyBroadcastReceiver().onReceive(app, new Intent("com.example.OTHER").putExtra(MyBroadcastReceiver.EXTRA_PUSH_MESSAGE, "hello"));
        // setPackage makes the broadcast explicit to this app, so it reaches the receiver the
        // manifest declares.
        app.sendBroadcast(new Intent(MyBroadcastReceiver.ACTION_PUSH_RECEIVED).setPackage(app.getPackageName())
                .putExtra(MyBroadcastReceiver.EXTRA_PUSH_MESSAGE, "hello"));
        // The loop polls at most 100 times, idling the main looper so the broadcast is dispatched
        // and sleeping 20 ms so a background thread can run, and it stops as soon as a thread is
        // recorded.
        for (int i = 0; i < 100 && logged.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If nothing was logged, this assertion passes anyway, since the main thread is not null;
        // the next line catches that case.
        assertNotSame(Looper.getMainLooper().getThread(), logged.get());
        assertTrue(logged.get() != null);
        // Exactly one entry under the tag means the call with the other action logged nothing
        // there.
        assertEquals(1, ShadowLog.getLogsForTag("MyBroadcastReceiver").size());
        // ShadowLog.stream is static, so it is cleared to keep later tests from writing to this
        // discarded stream.
        ShadowLog.stream = null;
    }
}
