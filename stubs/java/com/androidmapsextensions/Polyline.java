/* Stand-in for android-maps-extensions' Polyline: a line of the in-memory GoogleMap. */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Polyline {
  private final PolylineOptions options;

  Polyline(PolylineOptions options) {
    this.options = options;
  }

  public int getColor() {
    return options.getColor();
  }

  public List<LatLng> getPoints() {
    return options.getPoints();
  }
}
