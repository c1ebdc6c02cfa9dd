/* Stand-in for android-maps-extensions' MarkerOptions: what a marker is made from. */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

/**
 * Setters only store values. The snippet is stored, but no getter returns it, unlike the library's
 * MarkerOptions.
 */
public class MarkerOptions {
  private Object data;
  private LatLng position;
  private String title;
  private String snippet;
  private int clusterGroup;
  private BitmapDescriptor icon;

  public MarkerOptions data(Object data) {
    this.data = data;
    return this;
  }

  public MarkerOptions position(LatLng position) {
    this.position = position;
    return this;
  }

  public MarkerOptions title(String title) {
    this.title = title;
    return this;
  }

  public MarkerOptions snippet(String snippet) {
    this.snippet = snippet;
    return this;
  }

  /** Markers of group -1 are never clustered; the default group is 0. */
  public MarkerOptions clusterGroup(int clusterGroup) {
    this.clusterGroup = clusterGroup;
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor icon) {
    this.icon = icon;
    return this;
  }

  public Object getData() {
    return data;
  }

  public LatLng getPosition() {
    return position;
  }

  public String getTitle() {
    return title;
  }

  public int getClusterGroup() {
    return clusterGroup;
  }

  public BitmapDescriptor getIcon() {
    return icon;
  }
}
