// The start: does the host's part only. It starts the stand-in server with the sample site, launches the
// manifest's launcher activity under Robolectric, lets its fetches finish, prints the screen's rows and
// writes a screenshot to target/. Run by the README's start command, not by the plain test command.
package stubserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        clearAppData();
        StubServer server = new StubServer(StubServer.SAMPLE_SITE);
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = start(launch, server);

            System.out.println("== " + activity.getTitle());
            for (ListView list : views(activity.getWindow().getDecorView(), ListView.class)) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    System.out.println(String.join("  ", row(list, i)));
                }
            }
            screenshot(activity.getWindow().getDecorView(), "target/home-screen.png");
        } finally {
            server.stop();
        }
    }

    /** Starts the activity an intent names, as the system would, and lets its fetches finish. */
    public static Activity start(Intent intent, StubServer server) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(server);
        return activity;
    }

    /** Deletes the app's saved files, as for a new install. */
    public static void clearAppData() throws IOException {
        Path dir = Paths.get(System.getenv("ANDROID_DATA"), "data", "com.quamelia");
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /** Runs the main looper until the server has had no request for a second (at most 20 s). */
    public static void settle(StubServer server) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000, quietSince = System.currentTimeMillis();
        int seen = -1;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            if (server.requests.size() != seen) {
                seen = server.requests.size();
                quietSince = System.currentTimeMillis();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Every view of a type in a view tree, in drawing order. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The texts of the visible text views in a list's row. */
    public static List<String> row(ListView list, int position) {
        List<String> texts = new ArrayList<>();
        for (TextView text : views(list.getAdapter().getView(position, null, list), TextView.class)) {
            if (text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static void screenshot(View view, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
