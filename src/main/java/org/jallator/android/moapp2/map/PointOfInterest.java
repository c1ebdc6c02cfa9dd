/*
 * Parses one point-of-interest JSON object into display text, an optional position and lazily
 * loaded images. Missing text keys become empty strings through optString. Missing or empty URL
 * keys give null loaders. Each loader caches to a file named from its URL, and info window images
 * and map icons use separate cache directories.
 */
package org.jallator.android.moapp2.map;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.jallator.android.moapp2.util.AppCacheFiles;
import org.jallator.android.moapp2.util.BitmapLoader;
import org.jallator.android.moapp2.util.CacheFileNames;
import org.jallator.android.moapp2.util.DisplayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PointOfInterest {
  public final String name;
  public final String description;
  public final URL url;
  public final BitmapLoader image;
  public final LatLng position;
  public final BitmapLoader poiImage;
  public final String pointId;

  public PointOfInterest(Context context, JSONObject poi) throws MalformedURLException, JSONException {
    pointId = poi.optString("id");
    name = poi.optString("name");
    description = poi.optString("description");
    url = parseUrl(poi, "url");
    URL imageUrl = parseUrl(poi, "imgurl");
    image = imageUrl == null ? null :
      new BitmapLoader(imageUrl, new File(AppCacheFiles.getMapInfoWindowImagesDir(context),
          CacheFileNames.getFileName(imageUrl.toString())));
    DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(context);
    // Screens at or below medium density (160 dpi) use the small icon key, denser screens the big
    // one; a 240 dpi device therefore asks for "imgurlpoi_big".
    URL poiUrl = parseUrl(poi, metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM ?
        "imgurlpoi_small" : "imgurlpoi_big");
    poiImage = poiUrl == null ? null :
      new BitmapLoader(poiUrl, new File(AppCacheFiles.getPoiImagesDir(context),
          CacheFileNames.getFileName(poiUrl.toString())));
    // Both keys are required; a point with only a latitude gets a null position and is skipped by
    // the overlay. getDouble throws JSONException if a value is present but not numeric.
    position = (poi.has("latitude") && poi.has("longitude")) ?
        new LatLng(poi.getDouble("latitude"), poi.getDouble("longitude")) : null;
  }

  /**
   * A missing or empty value gives null. A malformed non-empty value throws MalformedURLException,
   * which aborts the whole constructor.
   */
  private URL parseUrl(JSONObject object, String key) throws MalformedURLException {
    String value = object.optString(key);
    return TextUtils.isEmpty(value) ? null : new URL(value);
  }

  public boolean hasPosition() {
    return position != null;
  }
}
