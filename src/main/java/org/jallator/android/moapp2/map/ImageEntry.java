/*
 * Describes one map image, read from a JSON object with a name and optional small and big URLs. It
 * picks the URL that fits the screen density and maps it to a file in the map image cache
 * directory, named from that URL. MapData uses both results to build a bitmap loader.
 */
package org.jallator.android.moapp2.map;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.URL;

import org.jallator.android.moapp2.util.AppCacheFiles;
import org.jallator.android.moapp2.util.CacheFileNames;
import org.jallator.android.moapp2.util.DisplayUtils;
import org.jallator.android.moapp2.util.JsonFileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry for images.
 *
 */
public class ImageEntry {
  public final String name;
  private final URL smallUrl;
  private final URL bigUrl;

  public ImageEntry(JSONObject object) throws JSONException {
    name = object.getString("name");
    // getUrlOrNull lets either URL be absent, so an entry may have only one size.
    smallUrl = JsonFileUtils.getUrlOrNull(object, "url_small");
    bigUrl = JsonFileUtils.getUrlOrNull(object, "url_big");
  }

  public File getFile(Context context) {
    URL url = getUrlForDensity(context);
    // Null when the URL for this density is missing, even if the other size exists.
    if (url == null) {
      return null;
    }
    return new File(
        AppCacheFiles.getMapImagesDir(context),
        CacheFileNames.getFileName(url.toString()));
  }

  public URL getUrlForDensity(Context context) {
    DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(context);
    int density = metrics.densityDpi;
    // Densities up to medium (160 dpi) use the small image; a 240 dpi screen gets the big one.
    if (density <= DisplayMetrics.DENSITY_MEDIUM) {
      return smallUrl;
    } else {
      return bigUrl;
    }
  }
}
