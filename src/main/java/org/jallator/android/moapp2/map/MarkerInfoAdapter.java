package org.jallator.android.moapp2.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.util.CachedObjectLoader;

/**
 * Adapter class that displays the info for a marker.
 *
 */
public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
  private final Context context;
  private final LayoutInflater inflater;
  private final AppConfig config;
  private final MapData mapData;
  private final int layoutId;
  private final int iconId;
  private final int titleId;
  private final int snippetId;

  public MarkerInfoAdapter(
      Context context, AppConfig config, MapData mapData,
      int layoutId, int iconId, int titleId, int snippetId) {
    this.context = context;
    this.config = config;
    this.mapData = mapData;
    this.layoutId = layoutId;
    this.iconId = iconId;
    this.titleId = titleId;
    this.snippetId = snippetId;
    inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getInfoWindow(Marker marker) {
    return null;
  }

  @Override
  public View getInfoContents(final Marker marker) {
    // getInfoWindow(marker) is null, so no parent is passed and the inflated layout is not
    // attached.
    View view = inflater.inflate(layoutId, (ViewGroup) getInfoWindow(marker), false);
    final ImageView image = (ImageView) view.findViewById(this.iconId);
    TextView title = (TextView) view.findViewById(this.titleId);
    TextView snippet = (TextView) view.findViewById(this.snippetId);
    // A cluster shows how many markers it holds, for example "5 " followed by clusterItemName; it
    // shows no image.
    if (marker.isCluster()) {
      title.setText(String.format("%d %s", marker.getMarkers().size(), mapData.clusterItemName));
      snippet.setText("Tippen, um die Liste zu öffnen.");
    } else if (marker.getData() instanceof PointOfInterest) {
      final PointOfInterest poi = (PointOfInterest) marker.getData();
      title.setText(poi.name);
      snippet.setText(poi.description);
      // Without an image the icon view keeps whatever the layout defines.
      if (poi.image != null) {
        if (poi.image.getCachedObject() != null) {
          image.setImageBitmap(poi.image.getCachedObject());
        } else {
          // Loads asynchronously. The info window is a snapshot, so the callback sets the bitmap
          // and then calls showInfoWindow on the marker, under an isInfoWindowShown check, so that
          // it shows the new image. A failed load gives null and no refresh, which would load it
          // again.
          poi.image.load(context, config, new Handler(
              new CachedObjectLoader.ObjectMessageHandler<Bitmap>() {
            @Override
            public void onResult(Bitmap result) {
              image.setImageBitmap(result);
              if (result != null && marker.isInfoWindowShown()) {
                marker.showInfoWindow();
              }
            }
          }));
        }
      }
    } else {
      // Markers that are neither clusters nor points of interest get no custom contents.
      return null;
    }
    return view;
  }
}
