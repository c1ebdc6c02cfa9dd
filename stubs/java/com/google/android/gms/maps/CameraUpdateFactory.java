/* Stand-in for Google Play services' CameraUpdateFactory: a move to a point, or to the centre of
 * bounds (the zoom that fits them would need a renderer; it stays as it is). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {
  }

  public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
    return new CameraUpdate(latLng, zoom);
  }

  /**
   * The padding is ignored; Play services keeps that many pixels between the bounds and the map's
   * edges.
   */
  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
    return new CameraUpdate(bounds.getCenter(), Float.NaN);
  }
}
