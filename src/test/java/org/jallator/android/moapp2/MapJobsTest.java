/*
 * Drives MainActivity under Robolectric through the map screens. It covers opening the map from
 * the drawer, a markwaypoint link, a location after a permission grant, and the reuse of cached
 * files. Static helpers find the map view, poll for its async map, pick markers by title and read
 * the server's request log, which each test checks after its steps. The server field and the
 * launch, waitFor and loadedUrl helpers are inherited from AppHarness. The cache test swaps the
 * server for one over a temp copy of the data, then restores the usual one in finally.
 */
package org.jallator.android.moapp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.moapp.ekzmelder.R;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Jobs 9, 10, 22 and 23: the map, picking a location, the location and the caches. */
public class MapJobsTest extends AppHarness {
    /**
     * Clicks drawer row position once the drawer has an adapter. The row view comes from the
     * adapter, so the click listener gets a real row, and the id passed equals the position.
     */
    static void tap(MainActivity a, int position) {
        ListView list = a.findViewById(R.id.drawer_list);
        waitFor(() -> list.getAdapter() != null);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Hands the URL to the current fragment's WebViewClient as if a link in the page was tapped;
     * the fragment's view must be a WebView or the cast fails.
     */
    static void click(MainActivity a, String url) {
        WebView view = (WebView) a.currentFragment().getView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * getExtendedMapAsync answers through a callback, and the one-element array lets the lambda
     * store the map. The array is read right after the call, so this returns null when no map view
     * is shown or the callback has not yet run; callers poll it inside waitFor.
     */
    static GoogleMap map(MainActivity a) {
        GoogleMap[] map = new GoogleMap[1];
        MapView view = a.findViewById(R.id.map_view);
        if (view != null) {
            view.getExtendedMapAsync(m -> map[0] = m);
        }
        return map[0];
    }

    /** Waits until the map shows its route and all 7 markers. */
    static GoogleMap shownMap(MainActivity a) {
        // map(a) is asked for again on each check because it stays null until the map view exists.
        assertTrue(waitFor(() -> map(a) != null && map(a).getPolylines().size() == 1
                && map(a).getMarkers().size() == 7));
        return map(a);
    }

    /**
     * Linear search by title that returns null when nothing matches, so a missing marker fails at
     * the caller's getPosition or showInfoWindow.
     */
    static Marker titled(List<Marker> markers, String title) {
        for (Marker m : markers) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }

    /**
     * Reads a TextView of the info window currently shown, so it is only valid after
     * showInfoWindow on some marker.
     */
    static String text(GoogleMap map, int id) {
        return ((TextView) map.getInfoWindowView().findViewById(id)).getText().toString();
    }

    /** The paths of the GET requests the server got. */
    static List<String> gets() {
        List<String> paths = new ArrayList<>();
        // Holds only the requests logged since the last server.clear().
        for (StubServer.Request r : server.requests()) {
            if (r.method.equals("GET")) {
                paths.add(r.path);
            }
        }
        return paths;
    }

    static StubServer.Request request(String path) {
        // Compares the whole path, query included, and get() throws when no such request arrived,
        // which fails the test.
        return server.requests().stream().filter(r -> r.path.equals(path)).findFirst().get();
    }

    @Test
    public void openMapShowsPointsRouteAndInfoWindows() throws Exception {
        MainActivity a = launch();
        // Row 4 of the drawer opens the map.
        tap(a, 4);
        GoogleMap map = shownMap(a);
        assertEquals(new LatLng(47.37, 8.54), map.getCameraPosition().target);
        // A cluster counts as one displayed marker: 7 markers, 2 of them clustered, give 7 - 2 + 1
        // = 6 shown.
        List<Marker> shown = map.getDisplayedMarkers();
        assertEquals(6, shown.size());
        Marker single = titled(shown, "Point A");
        // Marker keeps its options in a private field, so reflection reads them to check that the
        // single point got an icon.
        Field options = Marker.class.getDeclaredField("options");
        options.setAccessible(true);
        assertNotNull(((MarkerOptions) options.get(single)).getIcon());
        Marker cluster = null;
        // Keeps the last cluster seen; the test expects just one.
        for (Marker m : shown) {
            cluster = m.isCluster() ? m : cluster;
        }
        assertEquals(2, cluster.getMarkers().size());
        assertEquals(0xffff0000, map.getPolylines().get(0).getColor());
        assertEquals(6, map.getPolylines().get(0).getPoints().size());
        assertEquals(new LatLng(47.362, 8.532), titled(shown, "Start").getPosition());
        assertEquals(new LatLng(47.377, 8.547), titled(shown, "End").getPosition());
        assertEquals(new LatLng(47.372, 8.538), titled(shown, "Flag").getPosition());
        assertNotNull(titled(shown, "Info"));

        single.showInfoWindow();
        assertEquals("Point A", text(map, android.R.id.text1));
        assertEquals("Alone", text(map, android.R.id.text2));
        // The info window's image is set asynchronously, so the test polls for its drawable.
        assertTrue(waitFor(() -> ((ImageView) map.getInfoWindowView()
                .findViewById(android.R.id.icon)).getDrawable() != null));
        cluster.showInfoWindow();
        assertEquals("2 places", text(map, android.R.id.text1));

        map.performInfoWindowClick(cluster);
        // Clicking the cluster opens page2 with its members' ids. The order of the ids is not
        // fixed, so both 2,3 and 3,2 pass.
        assertTrue(waitFor(() -> String.valueOf(loadedUrl(a))
                .matches(".*/page2.html\\?ids=(2,3|3,2)")));
        // A single point opens its own page URL instead.
        map.performInfoWindowClick(single);
        assertTrue(waitFor(() -> "http://127.0.0.1:8765/page.html".equals(loadedUrl(a))));
    }

    @Test
    public void markWaypointPostsMapCentreAndOpensRedirect() {
        MainActivity a = launch();
        // The redirect is percent-encoded inside the link so its ? and & stay in that one
        // parameter. The app fills in :latitude: and :longitude:.
        click(a, "moapp:markwaypoint?mapconfigURL=http://127.0.0.1:8765/points.json"
                + "&markwaypointURL=http://127.0.0.1:8765/waypoint"
                + "&redirectURL=http://127.0.0.1:8765/page2.html%3Flat%3D:latitude:%26lon%3D:longitude:");
        GoogleMap map = shownMap(a);
        // Puts the map centre at 46.5, 7.25. Saving sends it with six decimals (46.500000,
        // 7.250000) both in the form body and in the redirect.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.5, 7.25), 12));
        a.findViewById(R.id.map_view_save_button).performClick();
        assertTrue(waitFor(() -> "http://127.0.0.1:8765/page2.html?lat=46.500000&lon=7.250000"
                .equals(loadedUrl(a))));
        assertEquals("latitude=46.500000&longitude=7.250000", new String(request("/waypoint").body));
    }

    @Test
    public void locationAfterGrantFeedsMapAndHeaders() {
        MainActivity a = launch();
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        // The launch asks for fine location on its own; the test waits for that request before
        // answering it.
        assertTrue(waitFor(() -> shadowOf(a).getLastRequestedPermission() != null));
        assertEquals(fine, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Grants on the shadow application first so permission checks made inside the result
        // callback pass; result 0 is PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine);
        a.onRequestPermissionsResult(1, new String[] {fine}, new int[] {0});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(7.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the posted location callbacks on the main looper so the app holds the simulated
        // location before the map opens.
        shadowOf(Looper.getMainLooper()).idle();
        // Whatever this URL serves, the test expects the camera at the simulated location at zoom
        // 15, and the request to carry the latitude as a header.
        click(a, "moapp:openmap?url=http://127.0.0.1:8765/missing.json");
        assertTrue(waitFor(() -> map(a) != null && map(a).getCameraPosition().zoom == 15));
        assertEquals(new LatLng(46.5, 7.25), map(a).getCameraPosition().target);
        assertEquals("46.5", request("/missing.json").headers.get("Moapp-Latitude").get(0));
    }

    @Test
    public void cachesAreReusedAndRouteFetchedAgainOnNewLastchange() throws Exception {
        // Copies the served data to a temp dir so points.json and route.gpx can be edited without
        // touching stubs/server/data.
        File copy = Files.createTempDirectory("data").toFile();
        for (File f : new File("stubs/server/data").listFiles()) {
            Files.copy(f.toPath(), new File(copy, f.getName()).toPath());
        }
        server.stop();
        // Same port as before, so the URLs the app uses still reach the server.
        server = StubServer.start(8765, copy);
        try {
            // Built here instead of through launch() so the controller can recreate the activity.
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            assertTrue(waitFor(() -> loadedUrl(c.get()) != null));
            tap(c.get(), 4);
            shownMap(c.get());
            // Empties the log so the exact list check below sees only requests made after the
            // recreate.
            server.clear();
            c.recreate();
            tap(c.get(), 5);
            assertTrue(waitFor(() -> gets().contains("/points.json")));
            shownMap(c.get());
            // Only points.json is fetched again; the route and images come from the cache.
            assertEquals(List.of("/points.json"), gets());
            File points = new File(copy, "points.json");
            // Raising lastchange from 1 to 2 makes the app fetch route.gpx again instead of
            // reusing its cached copy.
            Files.writeString(points.toPath(), Files.readString(points.toPath())
                    .replace("\"lastchange\": 1", "\"lastchange\": 2"));
            // The new route has two track points, so the polyline has 2 points and Start and End
            // move onto them; the test then expects 5 markers.
            Files.writeString(new File(copy, "route.gpx").toPath(), "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">"
                    + "<trk><trkseg><trkpt lat=\"46.1\" lon=\"7.1\"/><trkpt lat=\"46.2\" lon=\"7.2\"/></trkseg></trk></gpx>");
            tap(c.get(), 4);
            assertTrue(waitFor(() -> gets().contains("/route.gpx")));
            MainActivity a = c.get();
            assertTrue(waitFor(() -> map(a) != null && map(a).getPolylines().size() == 1
                    && map(a).getPolylines().get(0).getPoints().size() == 2 && map(a).getMarkers().size() == 5));
            assertEquals(new LatLng(46.1, 7.1), titled(map(a).getMarkers(), "Start").getPosition());
            assertEquals(new LatLng(46.2, 7.2), titled(map(a).getMarkers(), "End").getPosition());

            // photo.png is removed from the data, so the image request for Point A's info window
            // cannot succeed.
            new File(copy, "photo.png").delete();
            titled(map(a).getMarkers(), "Point A").showInfoWindow();
            assertTrue(waitFor(() -> gets().contains("/photo.png")));
            long settled = System.currentTimeMillis() + 1000;
            // The result is ignored: this only waits about a second, so any repeated request would
            // have time to show up before the count of exactly 1 is checked.
            waitFor(() -> System.currentTimeMillis() > settled);
            assertEquals(1, gets().stream().filter("/photo.png"::equals).count());
        } finally {
            // Runs even when an assertion fails, putting the server back over the original data
            // for the other tests.
            server.stop();
            server = StubServer.start(8765, new File("stubs/server/data"));
        }
    }
}
