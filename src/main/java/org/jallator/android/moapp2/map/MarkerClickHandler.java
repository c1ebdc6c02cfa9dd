/*
 * Opens a page when the user taps a marker's info window. For a cluster, it appends the ids of the
 * points it contains to the POI list URL. For a single point, it uses that point's own URL. The
 * result goes to the host's openRedirect, and nothing happens when no URL comes out.
 */
package org.jallator.android.moapp2.map;

import android.net.Uri;
import android.text.TextUtils;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jallator.android.moapp2.mainactivity.UploadHost;
import lib.common.text.util.JoinUtils;

/**
 * Event handler for marker clicks.
 *
 */
public class MarkerClickHandler implements GoogleMap.OnInfoWindowClickListener {
  private final MapData mapData;
  private final UploadHost activity;

  public MarkerClickHandler(MapData mapData, UploadHost activity) {
    this.mapData = mapData;
    this.activity = activity;
  }

  @Override
  public void onInfoWindowClick(Marker marker) {
    URL url = null;
    if (marker.isCluster()) {
      if (mapData.poiListUrl != null) {
        String customUrl = mapData.poiListUrl.toString();
        List<String> ids = new ArrayList<String>();
        for (Marker m : marker.getMarkers()) {
          // Every cluster member must carry a PointOfInterest as its data; members with an empty
          // pointId are left out of the list.
          PointOfInterest poi = (PointOfInterest) m.getData();
          if (!TextUtils.isEmpty(poi.pointId)) {
            ids.add(poi.pointId);
          }
        }
        // Picks "?" or "&" from whether the list URL has a query: a URL ending in /list gives
        // /list?ids=3,7, and /list?x=1 gives /list?x=1&ids=3,7. No usable ids gives "ids=".
        if (TextUtils.isEmpty(mapData.poiListUrl.getQuery())) {
          customUrl = String.format(
              "%s?ids=%s",
              customUrl,
              JoinUtils.join(ids, ","));
        } else {
          customUrl = String.format(
              "%s&ids=%s",
              customUrl,
              JoinUtils.join(ids, ","));
        }
        try {
          // A malformed result is only logged, url stays null, and no page opens.
          url = new URL(customUrl);
        } catch (MalformedURLException e) {
          e.printStackTrace();
        }
      }
    } else if (marker.getData() instanceof PointOfInterest) {
      url = ((PointOfInterest) marker.getData()).url;
    }
    if (url != null) {
      Uri uri = Uri.parse(url.toString());
      activity.openRedirect(uri);
    }
  }
}
