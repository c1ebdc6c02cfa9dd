/*
 * Hosts a map view showing points of interest, GPX routes and, in one mode, a crosshair picker
 * with a save button. The data arrives through a chain of callbacks. onCreateView calls
 * requestData, which asks the host for the app configuration. ConfigLoader then asks for the last
 * known location. LocationReceiver downloads map JSON from the mode's URL unless data is already
 * loaded, and PoiInfoCallback turns that JSON into MapData. Every path ends in showMap, which
 * starts the map, adds the crosshair and marker overlay, and clears the progress indicator. The
 * host activity must implement UploadHost, LastLocationProvider and ConfigListener; onAttach casts
 * to all three.
 */
package org.jallator.android.moapp2.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ch.moapp.ekzmelder.R;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.OnMapReadyCallback;

import java.io.Serializable;
import java.net.MalformedURLException;

import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.config.ConfigListener;
import org.jallator.android.moapp2.data.LastLocationProvider;
import org.jallator.android.moapp2.data.LocationProvider;
import org.jallator.android.moapp2.mainactivity.UploadHost;
import org.jallator.android.moapp2.util.ActionUri;
import org.jallator.android.moapp2.util.CachedObjectLoader;
import org.jallator.android.moapp2.util.JsonDownloader;
import org.json.JSONException;

public class MapFragment extends Fragment {
  /**
   * Keys are prefixed with the class name so they cannot collide with other entries in the
   * arguments bundle.
   */
  private static final String MODE_KEY = MapFragment.class.getName() + ".mode";
  private static final String ACTION_KEY = MapFragment.class.getName() + ".customuriaction";

  /**
   * Host activity callbacks, set in onAttach and cleared in onDetach; code running after detach
   * must expect null.
   */
  UploadHost listener;
  /**
   * Once non-null, later view creations reuse this data instead of downloading again. It is set to
   * null when the mode has no URL or the download or parse yields nothing.
   */
  MapData loadedSource;
  LastLocationProvider dataSource;
  MapView mapView;
  /**
   * True from requestData until showMap or onDestroyView; while set, onResume does not call
   * hideProgress.
   */
  boolean loading;
  private MapInitializer mapInitializer;
  private MarkerOverlay markerLayer;
  private CrosshairController crosshair;
  private Button saveButton;
  /**
   * Holds the map view state captured in onDestroyView. Being non-null marks a recreated view:
   * MapsInitializer is skipped, and restored=true keeps mapInitializer.start from running.
   */
  private Bundle savedState;
  private ConfigListener configListener;

  /**
   * mode must be a MapUrl or a MapUrls, otherwise getModeUrl throws when the location arrives. The
   * retained instance keeps loadedSource and savedState across activity recreation.
   */
  public static MapFragment newInstance(Serializable mode, ActionUri action) {
    Bundle arguments = new Bundle();
    arguments.putSerializable(MODE_KEY, mode);
    arguments.putParcelable(ACTION_KEY, action);
    MapFragment instance = new MapFragment();
    instance.setRetainInstance(true);
    instance.setArguments(arguments);
    return instance;
  }

  final void showMap(final Context context, final AppConfig config, final UploadHost listener, final MapData source,
                     Location location, MapView mapView, boolean restoredState, Object mode) {
    // Late callbacks can arrive after detach or onDestroyView; they end here without touching the
    // view.
    if (context == null || listener == null || mapView == null) {
      return;
    }
    mapInitializer = new MapInitializer(source, mapView, location);
    // On a recreated view the map keeps its saved camera, so initialisation is not started again.
    if (!restoredState) {
      mapInitializer.start();
    }
    // Only MapUrls mode gets the crosshair and a visible save button, coloured from config.
    if (mode instanceof MapUrls) {
      crosshair = new CrosshairController(context, config, listener, mapView, (MapUrls) mode);
      saveButton.setVisibility(View.VISIBLE);
      saveButton.setBackgroundColor(config.colorHead);
      saveButton.setTextColor(config.colorHeadButtons);
    }
    // source is null when there was no URL or the download or parse failed; the map is then shown
    // without markers or routes.
    if (source != null) {
      markerLayer = new MarkerOverlay(context, config, listener, source, mapView);
    }
    listener.hideProgress();
    loading = false;
  }

  /**
   * Carries the request parameters through the chain of asynchronous callbacks. Each step reaches
   * the fragment through this object and checks getActivity, because the fragment may have
   * detached meanwhile.
   */
  static class ConfigLoader extends CachedObjectLoader.NonNullObjectHandler<AppConfig> {
    final MapFragment fragment;
    final boolean restored;
    final Object mode;
    final ActionUri action;

    ConfigLoader(MapFragment fragment, boolean restored, Object mode, ActionUri action) {
      this.fragment = fragment;
      this.restored = restored;
      this.mode = mode;
      this.action = action;
    }

    static class LocationReceiver extends LocationProvider.LocationHandler {
      final AppConfig config;
      final ConfigLoader configLoader;

      LocationReceiver(ConfigLoader configLoader, AppConfig config) {
        this.configLoader = configLoader;
        this.config = config;
      }

      /**
       * A null JSON object or a missing activity leaves mapData null, but showMap is still called;
       * showMap then returns early if the activity is gone.
       */
      static class PoiInfoCallback extends JsonDownloader.JsonMessageHandler {
        final Location location;
        final LocationReceiver receiver;

        PoiInfoCallback(LocationReceiver receiver, Location location) {
          this.receiver = receiver;
          this.location = location;
        }

        @Override
        public void onJson(org.json.JSONObject json) {
          MapData mapData = null;
          if (receiver.configLoader.fragment.getActivity() != null && json != null) {
            try {
              mapData = new MapData(receiver.configLoader.fragment.getActivity(), json, receiver.configLoader.action);
            } catch (MalformedURLException|JSONException e) {
              e.printStackTrace();
            }
          }
          receiver.configLoader.fragment.loadedSource = mapData;
          receiver.configLoader.fragment.showMap(receiver.configLoader.fragment.getActivity(), receiver.config,
              receiver.configLoader.fragment.listener, mapData, location, receiver.configLoader.fragment.mapView,
                  receiver.configLoader.restored, receiver.configLoader.mode);
        }
      }

      /**
       * MapUrl yields its single url and MapUrls its infoUrl. Any other mode, null included,
       * throws IllegalArgumentException inside the location callback.
       */
      private java.net.URL getModeUrl() {
        java.net.URL url;
        if (configLoader.mode instanceof MapUrl) {
          url = ((MapUrl) configLoader.mode).url;
        } else if (configLoader.mode instanceof MapUrls) {
          url = ((MapUrls) configLoader.mode).infoUrl;
        } else {
          throw new IllegalArgumentException("Invalid mode");
        }
        return url;
      }

      @Override
      public void onLocation(Location location) {
        // Skips the download when an earlier view already loaded the data.
        if (configLoader.fragment.loadedSource == null) {
          java.net.URL url = getModeUrl();
          if (url != null) {
            JsonDownloader.fetchJson(configLoader.fragment.getActivity(), config, location, url,
                new Handler(new PoiInfoCallback(this, location)));
          } else {
            configLoader.fragment.loadedSource = null;
            configLoader.fragment.showMap(configLoader.fragment.getActivity(), config, configLoader.fragment.listener, null,
                location, configLoader.fragment.mapView, configLoader.restored, configLoader.mode);
          }
        } else {
          configLoader.fragment.showMap(configLoader.fragment.getActivity(), config, configLoader.fragment.listener,
              configLoader.fragment.loadedSource, location, configLoader.fragment.mapView,
                  configLoader.restored, configLoader.mode);
        }
      }
    }

    @Override
    public void onResult(AppConfig config) {
      if (fragment.getActivity() == null || fragment.dataSource == null) {
        return;
      }
      fragment.dataSource.requestLastLocation(fragment.getActivity(), new Handler(new LocationReceiver(this, config)));
    }
  }

  /**
   * listener must be set, so this may only run between onAttach and onDetach; onCreateView is its
   * only caller.
   */
  private void requestData(boolean restored, Object mode, ActionUri action) {
    listener.showIndeterminateProgress();
    loading = true;
    configListener.loadConfiguration(new Handler(new ConfigLoader(this, restored, mode, action)));
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.listener = (UploadHost) activity;
    this.dataSource = (LastLocationProvider) activity;
    this.configListener = (ConfigListener) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.moapp_map_view_fragment, container, false);

    // The maps library is initialised only on the first creation, not when a saved view state
    // exists.
    if (savedState == null) {
      com.google.android.gms.maps.MapsInitializer.initialize(getActivity());
    }
    mapView = (MapView) view.findViewById(R.id.map_view);
    // The MapView needs the fragment's lifecycle forwarded to it. That begins here with onCreate
    // and continues in onResume, onPause, onLowMemory, onSaveInstanceState and onDestroyView.
    mapView.onCreate(savedState);

    mapView.getExtendedMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap map) {
        // The my-location layer is enabled only if fine or coarse location is already granted; no
        // permission is requested here.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          map.setMyLocationEnabled(true);
        }
      }
    });
    saveButton = (Button) view.findViewById(R.id.map_view_save_button);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // crosshair stays null until showMap has run in MapUrls mode, so taps before that do
        // nothing.
        if (crosshair != null) {
          crosshair.saveLocation();
        }
      }
    });
    Object mode = getArguments().getSerializable(MODE_KEY);
    ActionUri action = getArguments().getParcelable(ACTION_KEY);
    requestData(savedState != null, mode, action);
    return view;
  }

  @Override
  public void onDestroyView() {
    // The map state is saved before mapView.onDestroy, and the helpers are released before it.
    // markerLayer.detach makes icons or routes that are still loading drop their results instead
    // of drawing on the destroyed map.
    loading = false;
    savedState = new Bundle();
    mapView.onSaveInstanceState(savedState);
    if (mapInitializer != null) {
      mapInitializer.onPause();
      mapInitializer = null;
    }
    if (crosshair != null) {
      crosshair.dispose();
      crosshair = null;
    }
    if (markerLayer != null) {
      markerLayer.detach();
      markerLayer = null;
    }
    mapView.onDestroy();
    mapView = null;
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    // After this the host references are null. Callbacks still pending guard themselves with
    // getActivity checks.
    super.onDetach();
    this.listener = null;
    this.dataSource = null;
    this.configListener = null;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (mapView != null) {
      mapView.onLowMemory();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mapView != null) {
      mapView.onPause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mapView != null) {
      mapView.onResume();
    }
    // While a load is running the progress indicator stays up. Otherwise it is hidden, for example
    // when returning to a map that has already been shown.
    if (!loading) {
      listener.hideProgress();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mapView != null) {
      mapView.onSaveInstanceState(outState);
    }
  }
}
