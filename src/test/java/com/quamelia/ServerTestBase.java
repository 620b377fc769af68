package com.quamelia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.quamelia.entity.Screen;
import com.quamelia.net.ApiServiceAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import stubserver.AppStart;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server on a copy of the sample site, on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Path site;
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        AppStart.clearAppData();
        // a new process: the app's static state starts empty
        for (Class<?> type : new Class<?>[]{ApiServiceAdapter.class, Screen.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        site = temp.getRoot().toPath();
        try (Stream<Path> files = Files.walk(StubServer.SAMPLE_SITE)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = site.resolve(StubServer.SAMPLE_SITE.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to); else Files.copy(from, to);
            }
        }
        server = new StubServer(site);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void write(String path, String content) throws IOException {
        Path file = site.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    protected void settle() throws InterruptedException {
        AppStart.settle(server);
    }

    /** Launches the manifest's launcher activity, as the start does, and lets its fetches finish. */
    protected HomeActivity launchHome() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = (HomeActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        settle();
        return home;
    }

    /** Starts the activity that this one started last, as the system would. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        settle();
        return controller.get();
    }
}
