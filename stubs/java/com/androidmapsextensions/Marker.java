/* Stand-in for android-maps-extensions' Marker: a marker of the in-memory GoogleMap, made from its
 * MarkerOptions, or a cluster marker standing for the markers it holds. */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Marker {
  private final GoogleMap map;
  final MarkerOptions options;
  private final List<Marker> markers;

  Marker(GoogleMap map, MarkerOptions options, List<Marker> markers) {
    this.map = map;
    this.options = options;
    this.markers = markers;
  }

  @SuppressWarnings("unchecked")
  public <T> T getData() {
    return (T) options.getData();
  }

  public LatLng getPosition() {
    return options.getPosition();
  }

  public String getTitle() {
    return options.getTitle();
  }

  public boolean isCluster() {
    return markers != null;
  }

  /** The markers of a cluster; null for a single marker. */
  public List<Marker> getMarkers() {
    return markers != null ? new ArrayList<>(markers) : null;
  }

  public boolean isInfoWindowShown() {
    return map.getMarkerShowingInfoWindow() == this;
  }

  public void showInfoWindow() {
    map.showInfoWindow(this);
  }
}
