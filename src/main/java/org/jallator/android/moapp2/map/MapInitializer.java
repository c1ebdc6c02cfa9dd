package org.jallator.android.moapp2.map;

import android.location.Location;
import android.view.ViewTreeObserver;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.OnMapReadyCallback;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

/**
 * Sets the initial camera position of the map.
 *
 */
public class MapInitializer {
  private final MapData mapData;
  private final MapView mapView;
  private final Location lastLocation;

  public MapInitializer(MapData mapData, MapView mapView, Location lastLocation) {
    this.mapData = mapData;
    this.mapView = mapView;
    this.lastLocation = lastLocation;
  }

  private void setInitialCamera() {
    mapView.getExtendedMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(final GoogleMap googleMap) {
        // With no map data the camera centers on the last location at zoom 15; map data bounds win
        // over a location. With neither, the camera stays where it is.
        CameraUpdate cameraUpdate = null;
        if (mapData == null && lastLocation != null) {
          cameraUpdate = CameraUpdateFactory.newLatLngZoom(
              new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 15);
        } else if (mapData != null) {
          // newLatLngBounds needs the map view to be laid out with a size, otherwise it throws
          // IllegalStateException. This callback can run after initCameraWhenReady has returned,
          // so the retry is set up here.
          cameraUpdate = CameraUpdateFactory.newLatLngBounds(mapData.bounds, 0);
        }
        if (cameraUpdate != null) {
          try {
            googleMap.moveCamera(cameraUpdate);
          } catch (IllegalStateException e) { // Retry after the next layout pass
            final CameraUpdate update = cameraUpdate;
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                  @Override
                  public void onGlobalLayout() {
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    googleMap.moveCamera(update);
                  }
                });
          }
        }
      }
    });
  }

  /**
   * An IllegalStateException from moving the camera in the map callback leads to one retry after
   * the next layout pass. The listener removes itself first, so it runs only once.
   */
  private void initCameraWhenReady() {
    setInitialCamera();
  }

  public void onPause() {
  }

  public void start() {
    initCameraWhenReady();
  }
}
