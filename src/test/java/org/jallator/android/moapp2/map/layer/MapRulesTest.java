/*
 * Runs three Robolectric tests on route and map parsing: when a cached route counts as stale
 * against its config's lastchange stamp, how GPX text becomes waypoints, tracks and segments with
 * start and end positions, and how a JSON map description together with an openmap action URI
 * gives sorted numbered points, bounds and pin clustering. The helpers build a RouteConfig whose
 * only varying field is lastchange and a CachedRoute parsed from UTF-8 GPX bytes. The stale test
 * writes stamp files through the Robolectric application context.
 */
package org.jallator.android.moapp2.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.nio.file.Files;
import java.util.List;

import org.jallator.android.moapp2.map.MapData;
import org.jallator.android.moapp2.map.PointOfInterest;
import org.jallator.android.moapp2.util.ActionUri;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RouteLoader's stale check, CachedRoute's GPX reading, MapData's numbered points and bounds. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    /**
     * Opening GPX 1.1 root element; each caller appends the body and the closing tag.
     */
    private static final String NS = "<gpx xmlns='http://www.topografix.com/GPX/1/1'>";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The JSON uses single quotes, which org.json accepts. start and end are empty objects, and
     * the GPX test expects them to gain track positions once a route is parsed.
     */
    private RouteConfig config(int lastchange) throws Exception {
        return new RouteConfig(context, new JSONObject("{'url': 'http://127.0.0.1:8765/r.gpx',"
                + " 'lastchange': " + lastchange + ", 'start': {}, 'end': {}}"));
    }

    private CachedRoute route(String gpx) throws Exception {
        // Always stamped with lastchange 3, so the stale test compares it against config(3) and
        // config(4).
        return new CachedRoute(config(3), CachedRoute.parseXml(gpx.getBytes("utf-8")));
    }

    @Test
    public void routeIsStaleUnlessItsStampMatchesLastchange() throws Exception {
        // An empty GPX is enough: the route stays the same throughout, and only the saved stamp
        // and the loader's config change.
        CachedRoute loaded = route(NS + "</gpx>");
        // No stamp has been saved yet, so the route is expected to be stale.
        assertTrue(new RouteLoader(config(3)).isStale(context, loaded));
        // Creates the cache directory so that saving the stamp has somewhere to write.
        CachedRoute.cacheFile(context, config(3)).getParentFile().mkdirs();
        CachedRoute.saveLastChanged(context, config(3));
        assertFalse(new RouteLoader(config(3)).isStale(context, loaded));
        // The saved stamp is 3 but the config says 4, so a different lastchange makes it stale.
        assertTrue(new RouteLoader(config(4)).isStale(context, loaded));
        // Overwrites the stamp with text that is not a number; the loader is expected to report
        // stale rather than fail.
        Files.writeString(CachedRoute.lastChangedFile(context, config(3)).toPath(), "x");
        assertTrue(new RouteLoader(config(3)).isStale(context, loaded));
    }

    @Test
    public void gpxGivesWaypointsTracksSegmentsAndEnds() throws Exception {
        // The first track has one segment of two points; the second has two segments, of one point
        // and of two points.
        CachedRoute route = route(NS
                + "<wpt lat='1.5' lon='2.5'><name>W</name><sym>flag</sym></wpt>"
                + "<trk><trkseg><trkpt lat='1' lon='1'/><trkpt lat='2' lon='2'/></trkseg></trk>"
                + "<trk><trkseg><trkpt lat='3' lon='3'/></trkseg>"
                + "<trkseg><trkpt lat='4' lon='4'/><trkpt lat='5' lon='5'/></trkseg></trk></gpx>");
        assertEquals(1, route.waypoints.size());
        assertEquals("W", route.waypoints.get(0).name);
        assertEquals("flag", route.waypoints.get(0).symbol);
        assertEquals(new LatLng(1.5, 2.5), route.waypoints.get(0).position);
        assertEquals(2, route.tracks.size());
        assertEquals(2, route.tracks.get(0).segments.get(0).points.size());
        List<TrackSegment> segments = route.tracks.get(1).segments;
        assertEquals(2, segments.size());
        assertEquals(new LatLng(3, 3), segments.get(0).points.get(0).position);
        assertEquals(new LatLng(5, 5), segments.get(1).points.get(1).position);
        // The start is the first point of the first track, (1,1), and the end is the last point of
        // the last segment of the last track, (5,5).
        assertEquals(new LatLng(1, 1), route.config.start.trackPosition);
        assertEquals(new LatLng(5, 5), route.config.end.trackPosition);
    }

    @Test
    public void mapDataSortsNumberedPointsAndCentresBounds() throws Exception {
        // Only the keys that are plain numbers, '10' and '2', become points, and 'x3' and '1a' are
        // dropped. The URI's centerlat=40 overrides the JSON's 50.
        MapData data = new MapData(context, new JSONObject("{'centerlat': 50, 'centerlong': 8,"
                + " 'deltalat': 2, 'deltalong': 4, '10': {'name': 'ten'}, 'x3': {'name': 'x'},"
                + " '2': {'name': 'two', 'latitude': 1, 'longitude': 2}, '1a': {'name': 'y'}}"),
                new ActionUri(Uri.parse("moapp:openmap?url=http://a/p.json&centerlat=40&cluster_pins=on")));
        List<PointOfInterest> pois = data.pois;
        assertEquals(2, pois.size());
        // The sort is numeric, so 2 comes before 10; a string sort would put '10' first.
        assertEquals("two", pois.get(0).name);
        assertEquals(new LatLng(1, 2), pois.get(0).position);
        assertEquals("ten", pois.get(1).name);
        // 'ten' has no latitude or longitude, so it gets no position.
        assertFalse(pois.get(1).hasPosition());
        // The bounds are the centre plus or minus half of each delta: latitude 40 ± 2/2 gives 39
        // to 41, and longitude 8 ± 4/2 gives 6 to 10.
        assertEquals(new LatLng(39, 6), data.bounds.southwest);
        assertEquals(new LatLng(41, 10), data.bounds.northeast);
        // cluster_pins=on in the action URI turns clustering on.
        assertTrue(data.clusterPins);
    }
}
