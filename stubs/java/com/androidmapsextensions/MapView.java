/* Stand-in for android-maps-extensions' MapView: a FrameLayout that layouts hold and overlays are
 * added to, owning one in-memory GoogleMap. There is no renderer to drive, so of its lifecycle
 * calls only the saved state does work: it keeps the camera. */
package com.androidmapsextensions;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
  private static final String CAMERA_KEY = MapView.class.getName() + ".camera";

  private final GoogleMap map = new GoogleMap();

  public MapView(Context context) {
    super(context);
  }

  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void onCreate(Bundle savedInstanceState) {
    double[] camera = savedInstanceState != null
        ? savedInstanceState.getDoubleArray(CAMERA_KEY) : null;
    if (camera != null) {
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(camera[0], camera[1]),
          (float) camera[2]));
    }
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onDestroy() {
  }

  public void onLowMemory() {
  }

  public void onSaveInstanceState(Bundle outState) {
    CameraPosition camera = map.getCameraPosition();
    outState.putDoubleArray(CAMERA_KEY,
        new double[] {camera.target.latitude, camera.target.longitude, camera.zoom});
  }

  /** The map is there from the start, so the callback gets it at once, as the real one does then. */
  public void getExtendedMapAsync(OnMapReadyCallback callback) {
    callback.onMapReady(map);
  }
}
