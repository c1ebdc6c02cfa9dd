/* Stand-in for android-maps-extensions' GoogleMap: keeps markers, polylines and the camera in
 * memory, draws nothing. With clustering set, clusterable markers (cluster group >= 0) of one group
 * at one position are shown as one cluster marker. An info window is the view the InfoWindowAdapter
 * makes; performInfoWindowClick is what a tap on it calls. */
package com.androidmapsextensions;

import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {
  private final List<Marker> markers = new ArrayList<>();
  private final List<Marker> displayedMarkers = new ArrayList<>();
  private final List<Polyline> polylines = new ArrayList<>();
  private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
  private ClusteringSettings clustering;
  private InfoWindowAdapter infoWindowAdapter;
  private OnInfoWindowClickListener onInfoWindowClickListener;
  private Marker markerShowingInfoWindow;
  private View infoWindow;

  GoogleMap() {
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(this, options, null);
    markers.add(marker);
    updateDisplayedMarkers();
    return marker;
  }

  public Polyline addPolyline(PolylineOptions options) {
    Polyline polyline = new Polyline(options);
    polylines.add(polyline);
    return polyline;
  }

  public void setClustering(ClusteringSettings clusteringSettings) {
    clustering = clusteringSettings;
    updateDisplayedMarkers();
  }

  public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    infoWindowAdapter = adapter;
  }

  public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    onInfoWindowClickListener = listener;
  }

  public CameraPosition getCameraPosition() {
    return cameraPosition;
  }

  public void moveCamera(CameraUpdate update) {
    cameraPosition = CameraPosition.fromLatLngZoom(update.target,
        Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom);
  }

  public void setMyLocationEnabled(boolean enabled) {
    // No location layer is drawn here.
  }

  /** Every marker added, none of them a cluster. */
  public List<Marker> getMarkers() {
    return new ArrayList<>(markers);
  }

  /** What the map shows: single markers and cluster markers. */
  public List<Marker> getDisplayedMarkers() {
    return new ArrayList<>(displayedMarkers);
  }

  public List<Polyline> getPolylines() {
    return new ArrayList<>(polylines);
  }

  public Marker getMarkerShowingInfoWindow() {
    return markerShowingInfoWindow;
  }

  /** Stand-in only: the view of the info window shown, null for none or the default window. */
  public View getInfoWindowView() {
    return infoWindow;
  }

  /** Stand-in only: a tap on the info window of marker, as the map's UI would pass it on. */
  public void performInfoWindowClick(Marker marker) {
    if (onInfoWindowClickListener != null) {
      onInfoWindowClickListener.onInfoWindowClick(marker);
    }
  }

  void showInfoWindow(Marker marker) {
    View view = null;
    if (infoWindowAdapter != null) {
      view = infoWindowAdapter.getInfoWindow(marker);
      if (view == null) {
        view = infoWindowAdapter.getInfoContents(marker);
      }
    }
    markerShowingInfoWindow = marker;
    infoWindow = view;
  }

  private void updateDisplayedMarkers() {
    displayedMarkers.clear();
    Map<List<Object>, List<Marker>> clusters = new LinkedHashMap<>();
    for (Marker marker : markers) {
      int group = marker.options.getClusterGroup();
      if (clustering == null || group < 0) {
        displayedMarkers.add(marker);
      } else {
        // Only identical positions share a cluster; android-maps-extensions groups nearby markers
        // on a zoom-dependent grid.
        List<Object> key = Arrays.asList(group, marker.getPosition());
        if (!clusters.containsKey(key)) {
          clusters.put(key, new ArrayList<Marker>());
        }
        clusters.get(key).add(marker);
      }
    }
    for (List<Marker> cluster : clusters.values()) {
      displayedMarkers.add(cluster.size() == 1 ? cluster.get(0) : new Marker(this,
          new MarkerOptions().position(cluster.get(0).getPosition()), cluster));
    }
  }

  public interface InfoWindowAdapter {
    View getInfoContents(Marker marker);

    View getInfoWindow(Marker marker);
  }

  public interface OnInfoWindowClickListener {
    void onInfoWindowClick(Marker marker);
  }
}
