/* Stand-in for android-maps-extensions' PolylineOptions: what a polyline is made from. */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only points and colour; no other line options are offered.
 */
public class PolylineOptions {
  private final List<LatLng> points = new ArrayList<>();
  private int color = 0xff000000;

  public PolylineOptions color(int color) {
    this.color = color;
    return this;
  }

  public PolylineOptions add(LatLng point) {
    points.add(point);
    return this;
  }

  public int getColor() {
    return color;
  }

  public List<LatLng> getPoints() {
    return new ArrayList<>(points);
  }
}
