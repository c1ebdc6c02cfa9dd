/*
 * Draws MapData onto a map once the map is ready. setupMapListener adds point markers, turns on
 * clustering when the data asks for it, installs the info window adapter and click handler, and
 * starts loading every GPX route. Icons and routes arrive later through Handler callbacks. Each
 * callback checks the detached flag, so results that come in after detach() are dropped rather
 * than drawn. Point markers join the default cluster group, while route start, end and waypoint
 * markers stay unclustered.
 */
package org.jallator.android.moapp2.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import ch.moapp.ekzmelder.R;

import com.androidmapsextensions.ClusterGroup;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.DefaultClusterOptionsProvider;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.map.layer.CachedRoute;
import org.jallator.android.moapp2.map.layer.EndPoint;
import org.jallator.android.moapp2.map.layer.RouteLoader;
import org.jallator.android.moapp2.map.layer.StartPoint;
import org.jallator.android.moapp2.map.layer.Track;
import org.jallator.android.moapp2.map.layer.TrackPoint;
import org.jallator.android.moapp2.map.layer.TrackSegment;
import org.jallator.android.moapp2.map.layer.Waypoint;
import org.jallator.android.moapp2.mainactivity.UploadHost;
import org.jallator.android.moapp2.util.BitmapLoader;
import org.jallator.android.moapp2.util.CachedObjectLoader;

public class MarkerOverlay {
  private final Context context;
  private final AppConfig config;
  private final UploadHost listener;
  private final MapData source;
  private final MapView mapView;
  /**
   * Set once by detach and never cleared. Only callbacks that have not yet run are affected.
   */
  private boolean detached;

  public MarkerOverlay(Context context, AppConfig config, UploadHost listener,
      MapData source, MapView mapView) {
    this.context = context;
    this.config = config;
    this.listener = listener;
    this.source = source;
    this.mapView = mapView;
    setupMapListener();
  }

  /**
   * The PointOfInterest is stored as marker data so the info window adapter and click handler can
   * find it again. A null icon leaves the default pin.
   */
  private void addMarker(final GoogleMap map, final PointOfInterest poi, Bitmap icon) {
    final MarkerOptions marker = new MarkerOptions();
    marker.data(poi);
    marker.position(poi.position);
    marker.title(poi.name);
    marker.snippet(poi.description);
    marker.clusterGroup(ClusterGroup.DEFAULT);
    if (icon != null) {
      marker.icon(BitmapDescriptorFactory.fromBitmap(icon));
    }
    map.addMarker(marker);
  }

  private void addPoiMarkers(final GoogleMap map) {
    // Points without a position are skipped. Points without an icon URL are added at once, the
    // rest only after their bitmap loads, so markers appear in load order rather than list order.
    for (final PointOfInterest poi : source.pois) {
      if (poi.hasPosition()) {
        if (poi.poiImage == null) {
          addMarker(map, poi, null);
        } else {
          poi.poiImage.load(context, config, new Handler(new CachedObjectLoader.ObjectMessageHandler<Bitmap>() {
            @Override
            public void onResult(Bitmap icon) {
              if (detached) {
                return;
              }
              // icon may be null after a failed load; addMarker then falls back to the default
              // pin, so the point still appears.
              addMarker(map, poi, icon);
            }
          }));
        }
      }
    }
  }

  private void addLayerRoute(GoogleMap map, CachedRoute route) {
    // All points of every track and segment go into one polyline, so segments are joined end to
    // start: segments A-B and C-D draw as A-B-C-D.
    final PolylineOptions polyline = new PolylineOptions();
    polyline.color(route.config.routeColor);
    for (Track track : route.tracks) {
      for (TrackSegment segment : track.segments) {
        for (TrackPoint point : segment.points) {
          polyline.add(point.position);
        }
      }
    }
    map.addPolyline(polyline);
  }

  private void loadLayers(final Context context, final AppConfig config, final MapData data,
                              final GoogleMap map) {
    // Each route loads independently. A null result skips that route and leaves the others
    // unaffected.
    for (final RouteLoader entry : data.gpxRoutes) {
      entry.load(context, config, new Handler(new CachedObjectLoader.ObjectMessageHandler<CachedRoute>() {
        @Override
        public void onResult(CachedRoute route) {
          if (detached) {
            return;
          }
          if (route != null) {
            addLayerMarkers(context, config, data, route, map);
          }
        }
      }));
    }
  }

  private void addLayerMarkers(final Context context, final AppConfig config, final MapData data,
                               final CachedRoute route, final GoogleMap map) {
    // Waypoint icons are requested first but load asynchronously, so the route line and start and
    // end pins usually appear before them.
    if (route.config.waypoints) {
      addLayerIcons(context, config, data, route, map);
    }
    StartPoint startPoint = route.config.start;
    if (startPoint != null && startPoint.hasPosition()) {
      MarkerOptions marker = new MarkerOptions();
      marker.data(startPoint);
      marker.position(startPoint.trackPosition);
      marker.title(startPoint.name);
      // Start is a green default pin and end a rose one, both outside clustering, so they stay
      // visible at any zoom.
      marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
      marker.clusterGroup(ClusterGroup.NOT_CLUSTERED);
      map.addMarker(marker);
    }
    EndPoint endPoint = route.config.end;
    if (endPoint != null && endPoint.hasPosition()) {
      MarkerOptions marker = new MarkerOptions();
      marker.data(endPoint);
      marker.position(endPoint.trackPosition);
      marker.title(endPoint.name);
      marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
      marker.clusterGroup(ClusterGroup.NOT_CLUSTERED);
      map.addMarker(marker);
    }
    addLayerRoute(map, route);
  }

  private void addLayerIcons(final Context context, final AppConfig config, final MapData data,
                             CachedRoute route, final GoogleMap map) {
    for (final Waypoint waypoint : route.waypoints) {
      // Waypoint symbols are looked up in the data's image table. An unknown symbol or a failed
      // bitmap means no marker at all, unlike points of interest, which fall back to a default
      // pin.
      BitmapLoader iconLoader = data.images.get(waypoint.symbol);
      if (iconLoader != null) {
        iconLoader.load(context, config, new Handler(new CachedObjectLoader.ObjectMessageHandler<Bitmap>() {
          @Override
          public void onResult(Bitmap icon) {
            if (detached || icon == null) {
              return;
            }
            MarkerOptions marker = new MarkerOptions();
            marker.data(waypoint);
            marker.position(waypoint.position);
            marker.title(waypoint.name);
            marker.icon(BitmapDescriptorFactory.fromBitmap(icon));
            marker.clusterGroup(ClusterGroup.NOT_CLUSTERED);
            map.addMarker(marker);
          }
        }));
      }
    }
  }

  private void setupMapListener() {
    mapView.getExtendedMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(final GoogleMap map) {
        addPoiMarkers(map);
        // Clustering affects only markers in ClusterGroup.DEFAULT, which here means the point
        // markers.
        if (source.clusterPins) {
          ClusteringSettings options = new ClusteringSettings();
          options.clusterOptionsProvider(new DefaultClusterOptionsProvider(context.getResources()));
          map.setClustering(options);
        }
        map.setInfoWindowAdapter(new MarkerInfoAdapter(context, config, source,
            R.layout.moapp_map_view_info_window_contents,
            android.R.id.icon, android.R.id.text1, android.R.id.text2));
        loadLayers(context, config, source, map);
        map.setOnInfoWindowClickListener(new MarkerClickHandler(source, listener));
      }
    });
  }

  public void detach() {
    // Markers already on the map stay; only later async results are blocked.
    detached = true;
  }
}
