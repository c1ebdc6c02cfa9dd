/*
 * Tests how MainActivity handles URLs tapped in its web view. Plain http links stay in the page;
 * moapp: links and other schemes are taken over and become reloads, new pages, started activities,
 * permission requests, downloads, uploads or a config switch. Each test feeds URLs straight to the
 * WebViewClient. It then reads back what the activity started from Robolectric's shadow queues,
 * what the server received, or what the web view loaded. Handlers are registered with install and
 * permissions granted on the shadow application. Results return through deliver, which needs the
 * controller that start stores, so start must run first in the same test.
 */
package org.jallator.android.moapp2;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_CALENDAR;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import ch.moapp.ekzmelder.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.jallator.android.moapp2.webview.StandaloneWebViewActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import stubserver.StubServer;

/**
 * Jobs 7, 8 and 11 to 18: the page in the web view, and what the action handler makes of the
 * links tapped in it and of the results that come back.
 */
public class UrlActionJobsTest extends AppHarness {
    private static final String HOST = "http://127.0.0.1:8765/";
    private static final String PAGE2 = HOST + "page2.html";
    private ActivityController<MainActivity> controller;

    /** Launches as AppHarness.launch() does, keeping the controller to stop and restart it. */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Waits for the first page, then drops activities started during launch so started() sees
        // only those the test triggers.
        assertTrue(waitFor(() -> loadedUrl(controller.get()) != null));
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller.get();
    }

    private static WebView web(MainActivity activity) {
        return (WebView) activity.currentFragment().getView();
    }

    /** Taps a link in the shown page; true when the app takes it over. */
    private static boolean tap(MainActivity activity, String url) {
        WebView view = web(activity);
        // false leaves the URL to the web view to load; true means the app handled it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static Intent started(MainActivity activity) {
        // Polls, then takes the head of the queue, so successive calls return successive starts;
        // it gives null when nothing was started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Plain starts are queued here too, with request code -1; waits for one with a code. */
    private static IntentForResult startedForResult(MainActivity activity) {
        // Only the head of the queue is checked, so the wait ends only once a start with a request
        // code of 0 or more is first in line.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                && shadowOf(activity).peekNextStartedActivityForResult().requestCode >= 0);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The intent a chooser offers first. */
    private static Intent target(Intent chooser) {
        // Fails unless the intent is a chooser; the offered intent is its EXTRA_INTENT extra.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Whether the permission of the request code was asked for; forgets the started request. */
    private static boolean requested(MainActivity activity, int requestCode) {
        // Matches the request code, so an earlier request for another permission does not count.
        boolean asked = waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null
                && shadowOf(activity).getLastRequestedPermission().requestCode == requestCode);
        // Clears starts made before the grant so a later started() does not pick them up.
        shadowOf(activity).clearNextStartedActivities();
        return asked;
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Installs an app of the package that handles the intent. */
    private static void install(Intent intent, String pkg) {
        // Gives the resolve info a package and class so queries for this exact intent resolve to
        // pkg.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(intent, info);
    }

    /** Lets the activity go to the background, delivers the result, and brings it back. */
    private void deliver(Intent request, Intent result) {
        // Pauses and stops first, then restarts and resumes after the result, the order an
        // activity goes through when another one returns a result to it.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, result);
        controller.restart().start().resume();
    }

    @Test
    public void webPageShowsProgressKeepsHttpLinksAndReloads() {
        MainActivity activity = start();
        WebView view = web(activity);
        assertEquals(HOST + "page.html", loadedUrl(activity));
        ProgressBar bar = activity.findViewById(R.id.progressbar);
        // Calls the chrome client's callback directly: 40 shows the bar at 40, and 100 hides it
        // with GONE.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, bar.getVisibility());
        // An http link on the same host stays in the web view, so the client returns false.
        assertFalse(tap(activity, PAGE2));
        assertTrue(tap(activity, "moapp:reload"));
        assertTrue(waitFor(() -> shadowOf(view).getReloadInvocations() == 1));
    }

    @Test
    public void openWebViewInAppInAnotherAppOrStandalone() {
        MainActivity activity = start();
        // Registers a handler for ACTION_CHOOSER, which the external mode starts.
        install(new Intent(Intent.ACTION_CHOOSER), "android");
        // Without a mode the page loads inside the app's own web view.
        tap(activity, "moapp:openwebview?url=" + PAGE2);
        assertTrue(waitFor(() -> PAGE2.equals(loadedUrl(activity))));
        tap(activity, "moapp:openwebview?url=" + PAGE2 + "&mode=external");
        assertEquals(PAGE2, target(started(activity)).getDataString());
        // Standalone mode starts StandaloneWebViewActivity with the page as a Uri in EXTRA_URI.
        tap(activity, "moapp:openwebview?url=" + PAGE2 + "&mode=standalone");
        Intent standalone = started(activity);
        assertEquals(StandaloneWebViewActivity.class.getName(), standalone.getComponent().getClassName());
        assertEquals(Uri.parse(PAGE2), standalone.getParcelableExtra(StandaloneWebViewActivity.EXTRA_URI));
    }

    @Test
    public void uploadImagePostsThePickedImageAndOpensTheRedirect() throws Exception {
        MainActivity activity = start();
        String link = "moapp:uploadimage?uploadURL=" + HOST + "upload&redirectURL=" + PAGE2;
        // Without the read permission the first tap only asks for it under request code 3.
        tap(activity, link);
        assertTrue(requested(activity, 3));
        grant(READ_EXTERNAL_STORAGE);
        // With a camera app and a gallery app installed, the chooser wraps the gallery intent and
        // lists the camera intent first among its initial intents.
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "org.camera");
        install(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "org.gallery");
        tap(activity, link);
        IntentForResult chooser = startedForResult(activity);
        assertEquals(1000, chooser.requestCode);
        assertEquals("org.gallery", target(chooser.intent).getPackage());
        assertEquals("org.camera", ((Intent) chooser.intent
                .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getPackage());

        File image = File.createTempFile("picked", ".jpg");
        Files.write(image.toPath(), "JPEG-BYTES".getBytes());
        // A picked image comes back as the result's data Uri, and the app uploads that file's
        // bytes.
        deliver(chooser.intent, new Intent().setData(Uri.fromFile(image)));
        assertTrue(waitFor(() -> PAGE2.equals(loadedUrl(activity))));
        StubServer.Request post = server.requests().stream()
                .filter(r -> r.path.equals("/upload")).findFirst().get();
        assertEquals("POST", post.method);
        String type = post.headers.get("Content-Type").get(0);
        assertTrue(type.startsWith("multipart/form-data; boundary="));
        // The boundary is the text after '=' in Content-Type. The body must open with --boundary
        // and CRLF, and end with the file bytes followed by --boundary--.
        String delimiter = "--" + type.substring(type.indexOf('=') + 1);
        String body = new String(post.body);
        assertTrue(body.startsWith(delimiter + "\r\n"));
        assertTrue(body.contains("filename=\"image.jpg\"\r\nContent-Type: image/jpeg"));
        assertTrue(body.endsWith("\r\n\r\nJPEG-BYTES\r\n" + delimiter + "--\r\n"));
        // split with limit -1 keeps empty trailing pieces, so pieces minus one counts the
        // delimiters: one part's opening line plus the closing line gives 2.
        assertEquals(2, body.split(delimiter, -1).length - 1);

        // Clears the log so the camera upload below is found on its own.
        server.clear();
        tap(activity, link);
        IntentForResult camera = startedForResult(activity);
        // The camera intent names its output file in EXTRA_OUTPUT. The test writes the photo bytes
        // there itself and returns an empty result, and the app then uploads that file.
        Uri output = ((Intent) camera.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), "CAMERA-BYTES".getBytes());
        deliver(camera.intent, new Intent());
        assertTrue(waitFor(() -> server.requests().stream()
                .anyMatch(r -> r.path.equals("/upload") && new String(r.body).contains("\r\n\r\nCAMERA-BYTES\r\n"))));
    }

    @Test
    public void playMediaOffersTheAppsThatPlayIt() {
        MainActivity activity = start();
        // Installed for the exact data and type the link names, so the chooser's offered intent
        // resolves to org.player.
        install(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(HOST + "photo.png"), "image/png"),
                "org.player");
        tap(activity, "moapp:playmedia?url=" + HOST + "photo.png&mime_type=image/png");
        Intent play = target(started(activity));
        assertEquals("org.player", play.getPackage());
        assertEquals(HOST + "photo.png", play.getDataString());
        assertEquals("image/png", play.getType());
    }

    @Test
    public void downloadFileIsQueuedInDownloads() {
        MainActivity activity = start();
        String link = "moapp:downloadfile?url=" + HOST + "route.gpx&filename=route.gpx";
        // The first tap only asks for the write permission, under request code 2.
        tap(activity, link);
        assertTrue(requested(activity, 2));
        grant(WRITE_EXTERNAL_STORAGE);
        tap(activity, link);
        ShadowDownloadManager manager = shadowOf(
                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue(waitFor(() -> manager.getRequestCount() == 1));
        DownloadManager.Request request = manager.getRequest(0);
        assertEquals(HOST + "route.gpx", shadowOf(request).getUri().toString());
        // The destination path ends in the Download folder with the filename parameter as its
        // name.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/route.gpx"));
    }

    @Test
    public void addAddressAndAddEventBuildInsertIntents() {
        MainActivity activity = start();
        String address = "moapp:addaddress?url=" + HOST + "contact.json";
        String event = "moapp:addevent?url=" + HOST + "event.json";
        // Each action first asks for its own permission: 4 for the address, 5 for the event.
        tap(activity, address);
        assertTrue(requested(activity, 4));
        tap(activity, event);
        assertTrue(requested(activity, 5));
        grant(WRITE_CONTACTS, WRITE_CALENDAR);

        // Fields of contact.json become extras. Name, company and a postal line are checked;
        // email, phone and web address go in as data rows, found in the list's string form.
        tap(activity, address);
        Intent contact = started(activity);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals("Anna Muster", contact.getStringExtra(Insert.NAME));
        assertEquals("Stub AG", contact.getStringExtra(Insert.COMPANY));
        assertTrue(contact.getStringExtra(Insert.POSTAL).startsWith("Hauptstrasse 1,8000 Zurich,"));
        String rows = contact.getParcelableArrayListExtra(Insert.DATA).toString();
        assertTrue(rows.contains("anna.muster@example.org") && rows.contains("+41 79 000 00 02")
                && rows.contains(HOST + "page.html"));

        tap(activity, event);
        Intent insert = started(activity);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Team meeting", insert.getStringExtra(CalendarContract.Events.TITLE));
        // Begin and end come from event.json; they are 3600000 ms apart, one hour.
        assertEquals(1740992400000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1740996000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // The default of true makes this prove the app set all-day to false.
        assertFalse(insert.getBooleanExtra(CalendarContract.Events.ALL_DAY, true));
        assertEquals("FREQ=WEEKLY;INTERVAL=1;COUNT=4", insert.getStringExtra(CalendarContract.Events.RRULE));
    }

    @Test
    public void switchConfigStoresTheSettingsAndRestartsOnThatConfig() {
        MainActivity activity = start();
        // The tabsettings URL is percent-encoded so its ?service=2 stays with that parameter; the
        // stored value is the decoded URL.
        tap(activity, "moapp:switchconfig?service_id=2&tabsettings_url=" + HOST
                + "config.json%3Fservice%3D2&token_url=" + HOST + "token&project_number=7");
        Intent restart = started(activity);
        // The activity finishes itself and starts a new MainActivity.
        assertTrue(activity.isFinishing());
        // Prefix of the keys under which AppSettings stores the four values.
        String key = "com.jallator.android.moapp2.";
        assertEquals("2 " + HOST + "config.json?service=2 " + HOST + "token 7",
                AppSettings.getSetting(activity, key + "SERVICE_ID") + " "
                + AppSettings.getSetting(activity, key + "TABSETTINGS_URL") + " "
                + AppSettings.getSetting(activity, key + "TOKEN_URL") + " "
                + AppSettings.getSetting(activity, key + "PROJECT_NUMBER"));
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent asks the new activity to reload the config and the cached files.
        assertTrue(restart.getBooleanExtra(MainActivity.class.getName() + ".reload_config", false));
        assertTrue(restart.getBooleanExtra(MainActivity.class.getName() + ".reload_cached_files", false));

        server.clear();
        // A fresh activity built from the restart intent requests the stored config URL with a
        // Moapp-service-id header of 2.
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        assertTrue(waitFor(() -> server.requests().stream().anyMatch(r ->
                r.path.equals("/config.json?service=2")
                && List.of("2").equals(r.headers.get("Moapp-service-id")))));
    }

    @Test
    public void openReaderScansAndOpensTheScannedUrl() {
        MainActivity activity = start();
        // With checkActivities on, a start that no installed app handles fails, so only installed
        // handlers count.
        shadowOf(activity.getApplication()).checkActivities(true);
        String store = "market://details?id=com.google.zxing.client.android";
        install(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), "org.store");
        // With only a store app installed, openreader opens the scanner's store page.
        tap(activity, "moapp:openreader");
        assertEquals(store, started(activity).getDataString());

        install(new Intent("com.google.zxing.client.android.SCAN"), "com.google.zxing.client.android");
        tap(activity, "moapp:openreader");
        // Once SCAN has a handler, openreader starts it for result under request code 2000 in QR
        // mode, and a SCAN_RESULT URL is then loaded.
        IntentForResult scan = startedForResult(activity);
        assertEquals(2000, scan.requestCode);
        assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("SCAN_MODE"));
        deliver(scan.intent, new Intent().putExtra("SCAN_RESULT", PAGE2));
        assertTrue(waitFor(() -> PAGE2.equals(loadedUrl(activity))));
    }

    @Test
    public void otherUrisGoToAnotherAppThroughAChooser() {
        MainActivity activity = start();
        install(new Intent(Intent.ACTION_CHOOSER), "android");
        // Non-http schemes and unknown moapp actions are taken over and offered to other apps
        // through a chooser.
        assertTrue(tap(activity, "mailto:anna@example.org"));
        assertEquals("mailto:anna@example.org", target(started(activity)).getDataString());
        tap(activity, "moapp:unknown");
        assertEquals("moapp:unknown", target(started(activity)).getDataString());
    }

    @Test
    public void permissionResultsShowDialogOrStartLocationAndReload() {
        MainActivity activity = start();
        WebView view = web(activity);
        // Request code 2 granted shows an alert with the German title checked below.
        activity.onRequestPermissionsResult(2, new String[] {WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Berechtigung (SD-Karte schreiben) erteilt",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Request code 1 granted for fine location registers location listeners and reloads the
        // page exactly once.
        grant(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[] {ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }
}
