/* Stand-in for Google Play services' CameraUpdate: where a camera move puts the camera. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
  /** Stand-in internals, read by the map: the new target, and the new zoom or NaN to keep it. */
  public final LatLng target;
  public final float zoom;

  CameraUpdate(LatLng target, float zoom) {
    this.target = target;
    this.zoom = zoom;
  }
}
