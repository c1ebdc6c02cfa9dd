/*
 * Drives MainActivity end to end against the stub server from AppHarness: launch, the drawer,
 * header taps, reloading a changed config and deep links. Some tests serve an edited copy of the
 * data folder on the same port and start the original server again in a finally block, so the
 * following tests see the stock data. Activities are built with Robolectric and each check waits
 * on the main looper through waitFor, since loading goes through the network and handler messages.
 */
package org.jallator.android.moapp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.moapp.ekzmelder.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.jallator.android.moapp2.config.NavSection;
import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.jallator.android.moapp2.map.MapFragment;
import org.jallator.android.moapp2.util.AppCacheFiles;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Jobs 1 to 6 of shared/jobs.md, run through MainActivity against the stand-in server.
 */
public class MainActivityJobsTest extends AppHarness {
    private static final String PAGE = "http://127.0.0.1:8765/page.html";
    private static final String PAGE2 = "http://127.0.0.1:8765/page2.html";

    /** Serves a copy of the data whose config.json has each "from" replaced by the next "to". */
    private static File serveCopy(String... fromTo) throws Exception {
        // The copy goes under target, and the server is then restarted on the same port so the app
        // needs no other address.
        File dir = Files.createTempDirectory(new File("target").toPath(), "data").toFile();
        for (File f : new File("stubs/server/data").listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        editConfig(dir, fromTo);
        server.stop();
        server = StubServer.start(8765, dir);
        return dir;
    }

    private static void editConfig(File dir, String... fromTo) throws Exception {
        File config = new File(dir, "config.json");
        // Always starts from the original config.json, so each call replaces the edits made by any
        // earlier call.
        String text = new String(Files.readAllBytes(new File("stubs/server/data/config.json").toPath()));
        for (int i = 0; i < fromTo.length; i += 2) {
            // Plain text replacement, so each from string must match the file exactly, spacing
            // included.
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.write(config.toPath(), text.getBytes());
    }

    private static void restoreServer() throws Exception {
        server.stop();
        // Starts the server again on the original data folder and assigns it to the shared field.
        startServer();
    }

    private static ActivityController<MainActivity> start(Intent intent, String url) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Fails the test unless the shown fragment's WebView loads that exact URL within the
        // waitFor limit.
        assertTrue(waitFor(() -> url.equals(loadedUrl(c.get()))));
        return c;
    }

    private static WebView webView(MainActivity activity) {
        // Assumes the shown fragment's view is a WebView, which holds for web tabs only.
        return (WebView) activity.currentFragment().getView();
    }

    /** Lets the drawer settle: it only moves while it is drawn. */
    private static boolean drawerOpen(MainActivity activity) {
        // Idles before and after drawing, so both the queued work and the drawing-driven steps of
        // the animation run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The drawer is attached at the end edge, so that side is the one checked.
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END);
    }

    private static void tapRow(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.drawer_list);
        // A new row view is made from the adapter, since the list is not laid out in these tests.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void startShowsConfigDrawerAndStartTab() {
        MainActivity activity = launch();
        assertEquals(PAGE, loadedUrl(activity));
        assertTrue(new File(activity.getFilesDir(), "config.json").isFile());
        // The first request of a fresh start must be the config download.
        assertEquals("GET /config.json", server.requests().get(0).method + " " + server.requests().get(0).path);
        View logo = activity.findViewById(R.id.toolbar_image_button);
        // The logo appears only after its image has loaded, so this waits for it.
        assertTrue(waitFor(() -> logo.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_title).getVisibility());
        assertEquals(0xff336699, ((ColorDrawable) activity.findViewById(R.id.toolbar_top).getBackground()).getColor());
        ListView list = activity.findViewById(R.id.drawer_list);
        // The drawer holds 7 rows; row 3 is the Map section header, and row 1, the start tab Home,
        // is checked.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Map", ((NavSection) list.getAdapter().getItem(3)).getName());
        assertEquals(1, list.getCheckedItemPosition());
    }

    @Test
    public void firstStartWithoutConfigShowsErrorAndOkCloses() throws Exception {
        // A fresh Robolectric application has no saved config, so with the server stopped nothing
        // can be loaded at all.
        server.stop();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Pressing OK on the error dialog finishes the activity.
            assertTrue(activity.isFinishing());
        } finally {
            startServer();
        }
    }

    @Test
    public void newerConfigRestartsWithImagesClearedAndNoSecondDownload() throws Exception {
        // A reload time of 0 makes the saved config stale at every start, so the restart below
        // fetches it again.
        File dir = serveCopy("\"config_reloadtime\": 15", "\"config_reloadtime\": 0");
        try {
            ActivityController<MainActivity> c = start(new Intent(Intent.ACTION_MAIN), PAGE);
            MainActivity activity = c.get();
            // Waits for the logo to be cached so the test can later see that the new start fetched
            // it again.
            assertTrue(waitFor(() -> AppCacheFiles.getLogoFile(activity).exists()));
            // This rewrite starts from the original file, so it also puts back the reload time of
            // 15 while raising lastchange to 2.
            editConfig(dir, "\"lastchange\": 1", "\"lastchange\": 2");
            // Coming back to the foreground checks the config again; the newer one makes the
            // activity finish and start itself again.
            c.pause().stop().start();
            assertTrue(waitFor(() -> activity.isFinishing()));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // The new start takes the just-downloaded config and only clears the cached files.
            assertFalse(next.getBooleanExtra(MainActivity.class.getName() + ".reload_config", true));
            assertTrue(next.getBooleanExtra(MainActivity.class.getName() + ".reload_cached_files", false));
            // Empties the server's request log, so only the requests of the second start are
            // checked.
            server.clear();
            start(next, PAGE);
            // The logo is requested again because the cached images were cleared, while
            // config.json is not requested again.
            assertTrue(waitFor(() -> server.requests().stream().anyMatch(r -> r.path.equals("/logo.png"))));
            for (StubServer.Request r : server.requests()) {
                assertFalse(r.path.equals("/config.json"));
            }
        } finally {
            restoreServer();
        }
    }

    @Test
    public void drawerButtonsAndTabTaps() {
        MainActivity activity = launch();
        activity.findViewById(R.id.toolbar_drawer_toggle_button).performClick();
        assertTrue(drawerOpen(activity));
        // Home is the shown tab and has refresh 1, so tapping it reloads the page once and closes
        // the drawer.
        tapRow(activity, 1); // Home is shown and has refresh 1
        assertTrue(waitFor(() -> shadowOf(webView(activity)).getReloadInvocations() == 1));
        assertFalse(drawerOpen(activity));
        activity.findViewById(R.id.toolbar_drawer_toggle_button).performClick();
        assertTrue(drawerOpen(activity));
        activity.findViewById(R.id.toolbar_drawer_close_button).performClick();
        assertFalse(drawerOpen(activity));
        tapRow(activity, 2);
        assertTrue(waitFor(() -> PAGE2.equals(loadedUrl(activity))));
        WebView info = webView(activity);
        // Info has refresh 0, so tapping it while it is shown does not reload it.
        tapRow(activity, 2); // Info has refresh 0
        tapRow(activity, 4);
        assertTrue(waitFor(() -> activity.currentFragment() instanceof MapFragment));
        // Info and then Map were each pushed on top of Home, so the back stack holds 2 entries.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(0, shadowOf(info).getReloadInvocations());
    }

    @Test
    public void headerPopsBackStackAndRunsTitleActionOrOpensHeaderUri() throws Exception {
        MainActivity activity = launch();
        View logo = activity.findViewById(R.id.toolbar_image_button);
        assertTrue(waitFor(() -> logo.getVisibility() == View.VISIBLE));
        // On the start tab the header tap runs the title action, which reloads Home.
        logo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView home = webView(activity);
        assertEquals(1, shadowOf(home).getReloadInvocations());
        tapRow(activity, 2);
        assertTrue(waitFor(() -> PAGE2.equals(loadedUrl(activity))));
        WebView info = webView(activity);
        logo.performClick();
        // From another tab the header tap pops the back stack to Home and reloads Home, while Info
        // is not reloaded.
        assertTrue(waitFor(() -> PAGE.equals(loadedUrl(activity))
                && activity.getSupportFragmentManager().getBackStackEntryCount() == 0));
        assertEquals(2, shadowOf(home).getReloadInvocations());
        assertEquals(0, shadowOf(info).getReloadInvocations());

        // Points the header's Uri at the second page, so that a header tap opens it as a tab.
        serveCopy("\"uri_action_header\": \"moapp:openwebview?url=" + PAGE, "\"uri_action_header\": \"moapp:openwebview?url=" + PAGE2);
        try {
            MainActivity second = start(new Intent(Intent.ACTION_MAIN), PAGE).get();
            View logo2 = second.findViewById(R.id.toolbar_image_button);
            assertTrue(waitFor(() -> logo2.getVisibility() == View.VISIBLE));
            logo2.performClick();
            assertTrue(waitFor(() -> PAGE2.equals(loadedUrl(second))));
            // Opening the header Uri also checks the drawer row of the tab with that URL, row 2.
            assertEquals(2, ((ListView) second.findViewById(R.id.drawer_list)).getCheckedItemPosition());
        } finally {
            restoreServer();
        }
    }

    @Test
    public void deepLinkOpensThroughHandlerWithHostOverride() {
        // The next value is percent-encoded and name holds UTF-8 bytes, so any decoding or
        // re-encoding of the query would make the loaded URL differ.
        String query = "?next=http%3A%2F%2Fx.org%2Fa%3Fb%3D1%26c%3D2&name=M%C3%BCller";
        ActivityController<MainActivity> c = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("moapp:openwebview?url=" + PAGE2)), PAGE2);
        // Writes the host-override meta-data into the package info that PreferenceUtils reads,
        // after the first start.
        shadowOf(c.get().getPackageManager()).getInternalMutablePackageInfo(c.get().getPackageName())
                .applicationInfo.metaData.putString("com.jallator.android.moapp2.APP_LINKS_HOST_OVERRIDE", "127.0.0.1:8765");
        // The intent reaches the activity through onNewIntent, and resuming then handles it.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://moapp.example/page.html" + query))).pause().resume();
        // The link's host is replaced by the override's host and port, and the path and
        // still-encoded query are kept exactly.
        assertTrue(waitFor(() -> (PAGE + query).equals(loadedUrl(c.get()))));
    }
}
