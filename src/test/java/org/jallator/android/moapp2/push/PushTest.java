/*
 * Tests push handling against the app harness and the local stub server. Registration sends the
 * Firebase token to /token with the service id header. A NEW_TOKEN intent replaces the token, and
 * the first token then shows up in the former-token header. MESSAGING_EVENT intents become
 * notifications whose title, text, large icon and click intent come from the message data. The
 * former-token store keeps a JSON list with rules traced in the last test. deliver plays the push
 * service by starting FcmMessagingService with the intent, and notify waits on the shadow
 * NotificationManager for exactly one notification.
 */
package org.jallator.android.moapp2.push;

import static org.jallator.android.moapp2.util.FormerDeviceTokenStore.addDeviceToken;
import static org.jallator.android.moapp2.util.FormerDeviceTokenStore.isTokenListEmpty;
import static org.jallator.android.moapp2.util.FormerDeviceTokenStore.setSingleDeviceToken;
import static org.jallator.android.moapp2.util.FormerDeviceTokenStore.withoutDeviceToken;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.jallator.android.moapp2.AppHarness;
import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.jallator.android.moapp2.util.HttpRequestHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;

/**
 * Push registration and push messages, delivered as the push service delivers them, and the
 * former-token list.
 */
public class PushTest extends AppHarness {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the first value of the header, or null when the request lacks it. It is public so
     * that RequestHeadersTest can reuse it.
     */
    public static String header(StubServer.Request request, String name) {
        List<String> values = request.headers.get(name);
        return values == null ? null : values.get(0);
    }

    static void deliver(Intent intent) {
        // create() then startCommand(flags 0, startId 1) runs the service's command path with the
        // given intent, as when the system hands over a push intent.
        Robolectric.buildService(FcmMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void registersTokenAndTakesRefreshedOne() throws Exception {
        launch();
        String token = FirebaseInstanceId.getInstance().getToken();
        // Registration does not happen on the test thread, so the test polls the stub server's
        // request log for a /token call that carries both headers.
        assertTrue(waitFor(() -> server.requests().stream().anyMatch(r -> r.path.equals("/token")
                && token.equals(header(r, "Moapp-Device-Token"))
                && "moapp-demo".equals(header(r, "Moapp-Service-Id")))));
        // With null as the token to leave out, the stored list holds just the registered token.
        assertEquals("[\"" + token + "\"]", withoutDeviceToken(app(), null));

        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fresh"));
        assertTrue(waitFor(() -> "fresh".equals(FcmMessagingService.getToken())));
        // Built with a null config for a plain URL: the new token is current, and the first token
        // is now listed as a former one.
        Map<String, String> headers =
                HttpRequestHelper.buildHeaders(app(), null, null, new URL("http://localhost/"));
        assertEquals("fresh", headers.get("Moapp-Device-Token"));
        assertEquals("[\"" + token + "\"]", headers.get("Moapp-Former-Device-Tokens"));
    }

    static Notification notify(String... data) {
        // The data comes in pairs of string extras, data[i] as the key and data[i+1] as its value,
        // so an odd count throws ArrayIndexOutOfBoundsException.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1");
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        ShadowNotificationManager manager = shadowOf(app().getSystemService(NotificationManager.class));
        deliver(message);
        // Waits for exactly one posted notification, so each test must start with none.
        assertTrue(waitFor(() -> manager.size() == 1));
        return manager.getAllNotifications().get(0);
    }

    static int iconWidth(Notification notification) {
        // The width of the large icon tells which bitmap was set: the tests expect 48 without img
        // and 16 when img names the stub server's photo.png.
        return notification.getLargeIcon().loadDrawable(app()).getIntrinsicWidth();
    }

    @Test
    public void messageShowsNotificationThatOpensItsUrl() {
        String url = "http://127.0.0.1:8765/page2.html";
        // ou carries a JSON object whose url becomes the data of the click intent. With no title
        // in the data, the title is expected to be MoApp.
        Notification n = notify("body", "Hello", "ou", "{\"url\":\"" + url + "\"}");
        assertEquals("MoApp", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(48, iconWidth(n));

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getDataString());
        // Opening MainActivity with the saved intent is expected to load that url, which the
        // harness reports through loadedUrl.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(waitFor(() -> url.equals(loadedUrl(activity))));
    }

    @Test
    public void messageTakesTitleAndImageFromData() {
        Notification n = notify("body", "b", "title", "News", "img", "http://127.0.0.1:8765/photo.png");
        assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(16, iconWidth(n));
    }

    @Test
    public void formerTokenList() {
        Context app = app();
        // A second "a" right after the first is not stored again, and null is ignored, so the list
        // is ["a"].
        addDeviceToken(app, "a");
        addDeviceToken(app, "a");
        addDeviceToken(app, null);
        // withoutDeviceToken leaves out only a last entry equal to the token: ["a"] without "a"
        // gives [], and without "x" it stays ["a"].
        assertEquals("[]", withoutDeviceToken(app, "a"));
        assertEquals("[\"a\"]", withoutDeviceToken(app, "x"));
        addDeviceToken(app, "b");
        // With ["a","b"], leaving out "b" drops the trailing b. Leaving out "a" keeps everything,
        // because "a" is not the last entry.
        assertEquals("[\"a\"]", withoutDeviceToken(app, "b"));
        assertEquals("[\"a\",\"b\"]", withoutDeviceToken(app, "a"));
        // Only a repeat of the last entry is skipped, so "a" after "b" is appended again.
        addDeviceToken(app, "a");
        assertEquals("[\"a\",\"b\",\"a\"]", withoutDeviceToken(app, ""));

        // setSingleDeviceToken replaces the whole list, and null empties it.
        setSingleDeviceToken(app, "z");
        assertEquals("[\"z\"]", withoutDeviceToken(app, null));
        setSingleDeviceToken(app, null);
        assertEquals("[]", withoutDeviceToken(app, null));

        // null and unparseable text such as "{" count as empty, just like "[]".
        assertTrue(isTokenListEmpty(null) && isTokenListEmpty("[]") && isTokenListEmpty("{"));
        assertFalse(isTokenListEmpty("[\"a\"]"));
    }
}
