package org.jallator.android.moapp2.util;

import static org.jallator.android.moapp2.push.PushTest.header;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.jallator.android.moapp2.AppHarness;
import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.jallator.android.moapp2.push.FcmMessagingService;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The Moapp-* request headers: sent only to whitelisted URLs, and what they carry. */
public class RequestHeadersTest extends AppHarness {
    /** Waits for a request the server got for host and path, e.g. "localhost:8765/a". */
    static StubServer.Request await(String hostAndPath) {
        // A one-slot array lets the lambda store what it finds. The loop keeps the last match in
        // the list, so a repeated request gives the latest one listed.
        StubServer.Request[] found = new StubServer.Request[1];
        assertTrue(hostAndPath, waitFor(() -> {
            for (StubServer.Request r : server.requests()) {
                // The Host header includes the port, so the keys read like localhost:8765/a.
                if ((header(r, "Host") + r.path).equals(hostAndPath)) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    static void click(MainActivity activity, String url) {
        // Hands the URL to the current fragment's WebViewClient as a tapped link would, so the
        // app's moapp: handling runs without a real page.
        WebView view = (WebView) activity.currentFragment().getView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void whitelistedRequestsCarryHeaders() {
        Application app = RuntimeEnvironment.getApplication();
        // The location permission and a fresh last-known GPS fix feed the latitude and longitude
        // headers checked at the end.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        FormerDeviceTokenStore.addDeviceToken(app, "old");
        MainActivity activity = launch();

        click(activity, "moapp:addaddress?url=http://localhost:8765/contact.json");
        StubServer.Request r = await("localhost:8765/contact.json");
        for (String name : r.headers.keySet()) {
            // Lower-casing catches a Moapp- header in any letter case.
            assertFalse(name, name.toLowerCase().startsWith("moapp-"));
        }
        click(activity, "moapp:openmap?url=http://127.0.0.1:8765/points.json");
        r = await("127.0.0.1:8765/points.json");
        assertEquals("moapp-demo", header(r, "Moapp-Service-Id"));
        assertEquals("robolectric", header(r, "Moapp-Phone-Name"));
        assertEquals("320", header(r, "Moapp-Screen-Width"));
        assertEquals("wwan", header(r, "Moapp-Internet-Connection"));
        assertEquals(FcmMessagingService.getToken(), header(r, "Moapp-Device-Token"));
        // The stored "old" token differs from the current token, so it is sent as the only former
        // token.
        assertEquals("[\"old\"]", header(r, "Moapp-Former-Device-Tokens"));
        assertEquals("ch.moapp.ekzmelder", header(r, "Moapp-Installed-Apps"));
        assertEquals("47.5", header(r, "Moapp-Latitude"));
        assertEquals("8.25", header(r, "Moapp-Longitude"));
    }

    @Test
    public void headerRules() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppConfig config = new AppConfig(new JSONObject(
                new String(Files.readAllBytes(Paths.get("stubs/server/data/config.json")))));
        // With config.json this URL gets headers, including the current conf date, and First-Conf
        // is absent.
        Map<String, String> h = HttpRequestHelper.buildHeaders(app, config, null, new URL("http://127.0.0.1:8765/a"));
        assertEquals("1", h.get("Moapp-Current-Conf-Date"));
        assertNull(h.get("Moapp-First-Conf"));
        // matches() the whole URL, a whitelisted URL inside another one is not enough
        assertTrue(HttpRequestHelper.buildHeaders(app, config, null,
                new URL("http://example.org/?u=http://127.0.0.1:8765/a")).isEmpty());

        // With no config, even example.org gets headers, First-Conf is 1, and the installed apps
        // are left out.
        h = HttpRequestHelper.buildHeaders(app, null, null, new URL("http://example.org/"));
        assertEquals("1", h.get("Moapp-First-Conf"));
        assertEquals("moapp-demo", h.get("Moapp-Service-Id"));
        assertNull(h.get("Moapp-Installed-Apps"));

        // The current token b equals the list's only entry, b, so leaving it out leaves [] and the
        // header is dropped rather than sent empty.
        FcmMessagingService.setToken("b");
        FormerDeviceTokenStore.addDeviceToken(app, "b");
        assertNull(HttpRequestHelper.buildHeaders(app, null, null, null).get("Moapp-Former-Device-Tokens"));
        // Replacing the list with a and then adding b gives ["a","b"]. The trailing b equals the
        // current token and is left out, leaving ["a"].
        FormerDeviceTokenStore.setSingleDeviceToken(app, "a");
        FormerDeviceTokenStore.addDeviceToken(app, "b");
        assertEquals("[\"a\"]", HttpRequestHelper.buildHeaders(app, null, null, null).get("Moapp-Former-Device-Tokens"));
    }
}
