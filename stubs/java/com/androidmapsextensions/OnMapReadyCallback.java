/* Stand-in for android-maps-extensions' OnMapReadyCallback: receives the MapView's GoogleMap. */
package com.androidmapsextensions;

public interface OnMapReadyCallback {
  void onMapReady(GoogleMap googleMap);
}
