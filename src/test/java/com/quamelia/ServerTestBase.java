/*
 * Base for tests that run the app against StubServer. Before each test it collects uncaught
 * exceptions from every thread, deletes the app's saved files, nulls static caches as for a new
 * process, copies the sample site into a temporary folder and starts the server on that copy.
 * After each test it stops the server and fails the test if any background thread crashed.
 * Subclasses use app, prefs and the server's recorded maps and requests, and helpers that edit
 * site files, start activities and wait until the network goes quiet.
 */
package com.quamelia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.bumptech.glide.Glide;
import com.quamelia.entity.Screen;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.storage.AppPreferences;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import stubserver.AppStart;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server on a copy of the sample site, on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * Each test gets its own folder, deleted afterwards, so site edits made through write never
     * reach another test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Path site;
    protected StubServer server;
    protected Application app;
    protected AppPreferences prefs;
    /** What killed a background thread of the app (on a phone, a crash). */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Installed before anything else, so a thread that dies during setup is counted too.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        AppStart.clearAppData();
        newProcess();
        site = temp.getRoot().toPath();
        // Files.walk lists a directory before its contents, so each directory is created before
        // any file inside it is copied.
        try (Stream<Path> files = Files.walk(StubServer.SAMPLE_SITE)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = site.resolve(StubServer.SAMPLE_SITE.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to); else Files.copy(from, to);
            }
        }
        server = new StubServer(site);
        app = RuntimeEnvironment.getApplication();
        // Notification permission is granted up front, so posting notifications is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs = new AppPreferences(app);
    }

    /** As when the app's process starts again: its static state starts empty. */
    protected static void newProcess() throws IllegalAccessException {
        Glide.tearDown();
        for (Class<?> type : new Class<?>[]{ApiServiceAdapter.class, Screen.class, Picasso.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-final reference fields are reset: setting a static final field
                // throws IllegalAccessException, and a primitive field cannot take null.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    // The first null is the receiver, which is ignored for static fields.
                    field.set(null, null);
                }
            }
        }
    }

    @After
    public void stopServer() {
        // The server stops before the crash check, so the ports are freed even when that assertion
        // fails.
        server.stop();
        // The handler is removed before asserting, so a thread that dies later is not added to
        // this test's list.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue("a background thread crashed: " + crashes, crashes.isEmpty());
    }

    /**
     * Missing parent directories are created, and an existing file is overwritten.
     */
    protected void write(String path, String content) throws IOException {
        Path file = site.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    protected String read(String path) throws IOException {
        return new String(Files.readAllBytes(site.resolve(path)), StandardCharsets.UTF_8);
    }

    /**
     * This is a plain substring test against lines of the form "GET host/path?query status", so a
     * path fragment matches whatever query or status followed it.
     */
    protected boolean requested(String request) {
        return server.requests.stream().anyMatch(line -> line.contains(request));
    }

    /**
     * The main looper runs until the server has had no new request for a second, with a limit of
     * 20 seconds.
     */
    protected void settle() throws InterruptedException {
        AppStart.settle(server);
    }

    /** Launches the manifest's launcher activity, as the start does, and lets its fetches finish. */
    protected HomeActivity launchHome() throws Exception {
        // The cast throws ClassCastException if the launcher activity is not HomeActivity.
        return (HomeActivity) start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected Activity start(Intent intent) throws Exception {
        // The intent must name a component, since AppStart.start reads its class name.
        return AppStart.start(intent, server);
    }

    /** The activities started since the last call, oldest first. */
    protected List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so a call also empties the queue;
        // tests call this to discard earlier starts.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            intents.add(next);
        }
        return intents;
    }

    protected static void click(Activity activity, String buttonText) {
        // Matches the first Button whose whole text equals buttonText; get() throws
        // NoSuchElementException when none matches.
        AppStart.views(activity.getWindow().getDecorView(), Button.class).stream()
                .filter(button -> button.getText().toString().equals(buttonText)).findFirst().get().performClick();
    }
}
