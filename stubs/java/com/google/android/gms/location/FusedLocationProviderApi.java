/* Stand-in for Google Play services' fused location provider: takes the fixes of the device's
 * android.location.LocationManager (GPS only at high accuracy, network) and hands each to the
 * listener on the main thread while its client is connected; in mock mode only the mock locations
 * go out. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /** One registration per listener, as a new request for a listener replaces its old one. */
  private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();
  private boolean mockMode;

  FusedLocationProviderApi() {
  }

  /**
   * Unlike Play services, which throws IllegalStateException when the client is not connected,
   * this stub registers the listener regardless.
   */
  public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
      LocationListener listener) {
    LocationManager manager =
        (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    Forwarder forwarder = new Forwarder(client, manager, listener);
    Forwarder old = forwarders.put(listener, forwarder);
    if (old != null) {
      manager.removeUpdates(old);
    }
    Location last = null;
    for (String provider : manager.getAllProviders()) {
      if (LocationManager.NETWORK_PROVIDER.equals(provider)
          || (LocationManager.GPS_PROVIDER.equals(provider)
              && request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)) {
        manager.requestLocationUpdates(provider, request.interval, 0f, forwarder,
            Looper.getMainLooper());
        Location known = manager.getLastKnownLocation(provider);
        if (known != null && (last == null || known.getTime() > last.getTime())) {
          last = known;
        }
      }
    }
    // The last known fix goes out first, as the fused provider's first update.
    if (last != null) {
      final Location first = last;
      mainHandler.post(() -> forwarder.onLocationChanged(first));
    }
  }

  /**
   * The client is ignored and not checked for a connection, where Play services throws
   * IllegalStateException for an unconnected client.
   */
  public void setMockMode(GoogleApiClient client, boolean isMockMode) {
    mockMode = isMockMode;
  }

  /** May be called from any thread; the location reaches the client's listeners on the main one. */
  public void setMockLocation(final GoogleApiClient client, final Location mockLocation) {
    mainHandler.post(() -> {
      if (!mockMode || !client.isConnected()) {
        return;
      }
      for (Forwarder forwarder : forwarders.values()) {
        if (forwarder.client == client) {
          forwarder.listener.onLocationChanged(mockLocation);
        }
      }
    });
  }

  private final class Forwarder implements android.location.LocationListener {
    final GoogleApiClient client;
    final LocationManager manager;
    final LocationListener listener;

    Forwarder(GoogleApiClient client, LocationManager manager, LocationListener listener) {
      this.client = client;
      this.manager = manager;
      this.listener = listener;
    }

    @Override
    public void onLocationChanged(Location location) {
      // Updates end with the client's connection.
      if (!client.isConnected()) {
        manager.removeUpdates(this);
        forwarders.remove(listener, this);
      } else if (!mockMode) {
        listener.onLocationChanged(location);
      }
    }
  }
}
