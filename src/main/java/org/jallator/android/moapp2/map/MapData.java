/*
 * Builds everything a map screen needs from a JSON description. Query parameters of the action URI
 * are first copied into the JSON, so they override keys of the same name. From that JSON it
 * derives the map bounds from a center and a span, the points of interest under numeric keys in
 * numeric order, and the cluster settings. It also reads an optional POI list URL, GPX route
 * loaders and bitmap loaders keyed by image name. All lists and maps it exposes are unmodifiable.
 */
package org.jallator.android.moapp2.map;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jallator.android.moapp2.map.layer.RouteConfig;
import org.jallator.android.moapp2.map.layer.RouteLoader;
import org.jallator.android.moapp2.util.ActionUri;
import org.jallator.android.moapp2.util.BitmapLoader;
import org.jallator.android.moapp2.util.JsonFileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of the data needed for building a specific map.
 *
 */
public class MapData {
  public final LatLngBounds bounds;
  public final List<PointOfInterest> pois;
  public final boolean clusterPins;
  public final String clusterItemName;
  public final URL poiListUrl;
  public final List<RouteLoader> gpxRoutes;
  public final Map<String, BitmapLoader> images;

  public MapData(Context context, JSONObject json, ActionUri actionUri)
      throws MalformedURLException, JSONException {
    for (Map.Entry<String, String> entry : actionUri.queryParams.entrySet()) {
      // The values are strings, and getDouble still reads numeric strings, so a parameter such as
      // centerlat=48.1 can replace the JSON center.
      json.put(entry.getKey(), entry.getValue());
    }
    // Throws JSONException when any of centerlat, centerlong, deltalat or deltalong is missing,
    // and construction fails.
    bounds = parseBounds(json);
    pois = parsePois(context, json);
    // Clustering is on only for the exact value "on"; a missing key gives "" and leaves it off.
    clusterPins = TextUtils.equals(json.optString("cluster_pins"), "on");
    clusterItemName = json.optString("cluster_item_name");
    poiListUrl = JsonFileUtils.getUrlOrNull(json, "poi_list_url");
    gpxRoutes = parseGpxRoutes(context, json);
    images = parseImages(context, json);
  }

  private LatLngBounds parseBounds(JSONObject json) throws JSONException {
    double centerLat = json.getDouble("centerlat");
    double centerLong = json.getDouble("centerlong");
    double deltaLat = json.getDouble("deltalat");
    double deltaLong = json.getDouble("deltalong");
    // The deltas are full spans centered on the point: centerlat 48.0 with deltalat 0.2 gives
    // latitudes 47.9 to 48.1.
    LatLng sw = new LatLng(centerLat - deltaLat/2, centerLong - deltaLong/2);
    LatLng ne = new LatLng(centerLat + deltaLat/2, centerLong + deltaLong/2);
    return new LatLngBounds(sw, ne);
  }

  private List<RouteLoader> parseGpxRoutes(Context context, JSONObject json)
      throws MalformedURLException, JSONException {
    List<RouteLoader> routes = new ArrayList<>();
    // A missing draw_gpx_route object or routes array gives an empty list, but a route entry that
    // is not an object throws.
    JSONObject drawGpxRoute = json.optJSONObject("draw_gpx_route");
    if (drawGpxRoute != null) {
      JSONArray jsonArray = drawGpxRoute.optJSONArray("routes");
      if (jsonArray != null) {
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject entry = jsonArray.getJSONObject(i);
          RouteConfig config = new RouteConfig(context, entry);
          routes.add(new RouteLoader(config));
        }
      }
    }
    return Collections.unmodifiableList(routes);
  }

  private Map<String, BitmapLoader> parseImages(Context context, JSONObject json)
      throws JSONException {
    // Entries with no URL for this density are skipped, and a later entry with the same name
    // replaces an earlier one.
    Map<String, BitmapLoader> result = new ArrayMap<>();
    JSONArray jsonArray = json.optJSONArray("images");
    if (jsonArray != null) {
      for (int i = 0; i < jsonArray.length(); i++) {
        ImageEntry imageEntry = new ImageEntry(jsonArray.getJSONObject(i));
        URL url = imageEntry.getUrlForDensity(context);
        File file = imageEntry.getFile(context);
        if (url != null && file != null) {
          result.put(
              imageEntry.name,
              new BitmapLoader(url, file));
        }
      }
    }
    return Collections.unmodifiableMap(result);
  }

  private List<PointOfInterest> parsePois(Context context, JSONObject json)
      throws MalformedURLException, JSONException {
    // The TreeMap orders points by numeric value, so key "10" comes after "2". Keys "01" and "1"
    // share index 1, and the one read last wins.
    SortedMap<Integer, PointOfInterest> pois = new TreeMap<Integer, PointOfInterest>();
    Iterator<?> iter = json.keys();
    while (iter.hasNext()) {
      String key = (String) iter.next();
      // Only all-digit keys are points; a digit string beyond int range makes Integer.valueOf
      // throw NumberFormatException.
      if (key.matches("^\\d+$")) {
        Integer index = Integer.valueOf(key);
        JSONObject poiObj = json.getJSONObject(key);
        pois.put(index, new PointOfInterest(context, poiObj));
      }
    }
    return Collections.unmodifiableList(new ArrayList<PointOfInterest>(pois.values()));
  }
}
