package org.jallator.android.moapp2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Runs the stand-in server of stubs/server on the port the manifest names, and launches the app as
 * the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // 8765 is the port the manifest names. The data path is relative to the module's working
        // directory.
        server = StubServer.start(8765, new File("stubs/server/data"));
    }

    @AfterClass
    public static void stopServer() {
        // Stopped after each class, so the next class can bind the port again.
        server.stop();
    }

    /** Runs the main looper, its clock going with real time, until the condition holds; false after ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // Ten seconds of real time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Moving the looper clock 20 ms brings delayed messages due, and the sleep gives
            // background threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the loop keeps waiting until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Launches MainActivity from the launcher and waits until the start tab's page has loaded. */
    public static MainActivity launch() {
        // The intent the launcher sends, so MainActivity starts as it would from the home screen.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The start counts as loaded once a URL is loaded and the splash no longer shows. The
        // wait's result is not checked here; callers assert what they need.
        waitFor(() -> loadedUrl(controller.get()) != null
                && controller.get().findViewById(ch.moapp.ekzmelder.R.id.splash_image_layout)
                        .getVisibility() != android.view.View.VISIBLE);
        return controller.get();
    }

    /** The URL that the web view of the shown fragment loaded last, or null. */
    public static String loadedUrl(MainActivity activity) {
        androidx.fragment.app.Fragment fragment = activity.currentFragment();
        // No fragment, or one whose view is not a WebView such as the map, gives null.
        if (fragment == null || !(fragment.getView() instanceof WebView)) {
            return null;
        }
        // The shadow records the URL passed to loadUrl, not a page that was actually fetched.
        return shadowOf((WebView) fragment.getView()).getLastLoadedUrl();
    }
}
