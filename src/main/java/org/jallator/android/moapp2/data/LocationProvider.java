/*
 * Tracks the device location through a Google Play services fused location client. Its connect,
 * disconnect and connection-state hooks are overridden from GoogleApiErrorResolver. Once
 * connected, it requests high-accuracy updates every 10 seconds if fine location permission is
 * granted, and otherwise asks the host activity for that permission. Each update is stored as
 * lastLocation and sent to every waiting handler. requestLastLocation replies at once from that
 * cached value. When MockLocation.coordinates is set, a timer also pushes a mock fix every 10
 * seconds.
 */
package org.jallator.android.moapp2.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jallator.android.moapp2.MockLocation;
import org.jallator.android.moapp2.mainactivity.UploadHost;
import org.jallator.android.moapp2.util.GoogleApiErrorResolver;

/**
 * Provider for last known location.
 *
 */
public class LocationProvider extends GoogleApiErrorResolver implements LocationListener, LastLocationProvider {
  private static final String TAG = "org.jallator.android.moapp2.d.b";

  /**
   * Handler that receives a location.
   *
   */
  public static abstract class LocationHandler implements Handler.Callback {
    /**
     * Called on the thread of the handler that received the message; the location may be null.
     */
    public abstract void onLocation(Location location);

    /**
     * Wraps a location, or null, in a fresh message whose obj is read back by handleMessage.
     */
    public static Message createMessage(Location location) {
      Message m = new Message();
      m.obj = location;
      return m;
    }

    @Override
    public final boolean handleMessage(Message message) {
      onLocation((Location) message.obj);
      return true;
    }
  }

  private final GoogleApiClient client;
  /**
   * Guards pendingHandlers, which onLocationChanged and cancelPending both change.
   */
  private final Object lock = new Object();
  /**
   * Handlers waiting for the next fix; each gets one message, and then the list is cleared.
   */
  private final List<Handler> pendingHandlers = new ArrayList<Handler>();
  /**
   * Most recent fix from the fused provider; null until the first update arrives.
   */
  private Location lastLocation;
  /**
   * Timer that pushes mock fixes; stays null unless mock mode was started.
   */
  private Timer timer;

  /**
   * Builds the client for the LocationServices API and routes its connection events to
   * GoogleApiCallbacks. Connecting happens later, through connectClient.
   */
  public LocationProvider(Activity activity, int requestCode) {
    super(activity, requestCode);
    GoogleApiCallbacks callbacks = new GoogleApiCallbacks();
    GoogleApiClient.Builder clientBuilder =
        new GoogleApiClient.Builder(activity, callbacks, callbacks);
    clientBuilder.addApi(LocationServices.API);
    client = clientBuilder.build();
  }

  /**
   * Stops mock updates and drops waiting handlers without sending them anything.
   */
  private void cancelPending() {
    if (timer != null) {
      timer.cancel();
    }
    synchronized (lock) {
      pendingHandlers.clear();
    }
  }

  /**
   * Counts location as enabled when the passive, GPS or network provider is on. It returns false
   * when no LocationManager is available.
   */
  private static boolean isLocationEnabled(Context context) {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    boolean enabled = false;
    if (lm != null) {
      List<String> providers = lm.getProviders(true /*enabledOnly*/);
      if (providers.contains(LocationManager.PASSIVE_PROVIDER)
          || providers.contains(LocationManager.GPS_PROVIDER)
          || providers.contains(LocationManager.NETWORK_PROVIDER)) {
        enabled = true;
     }
    }
    return enabled;
  }

  private void startMockLocation() {
    // A reconnect requests updates again; the earlier timer is cancelled so only one runs.
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer();
    // The first mock fix is set at once (delay 0) and then again every 10,000 ms on the timer's
    // own thread.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        Location mockLocation = new Location("FAKE");
        mockLocation.setLatitude(MockLocation.coordinates[0]);
        mockLocation.setLongitude(MockLocation.coordinates[1]);
        mockLocation.setAccuracy(10);
        mockLocation.setTime(System.currentTimeMillis());
        mockLocation.setElapsedRealtimeNanos(System.nanoTime());
        // A mock fix is set only when fine or coarse permission is held; otherwise each tick logs
        // an error.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
              && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
          Log.e(TAG, "Unable to enable mock location mode due to lacking permissions");
        } else {
          Log.w(TAG, "Enabling mock location mode");
          LocationServices.FusedLocationApi.setMockLocation(client, mockLocation);
        }
      }
    }, 0, 10 * 1000);
  }

  @Override
  public void onLocationChanged(Location location) {
    lastLocation = location;
    synchronized (lock) {
      for (Handler pending : pendingHandlers) {
        // Each handler gets its own new message, since a single Message cannot be sent twice.
        pending.sendMessage(LocationHandler.createMessage(lastLocation));
      }
      pendingHandlers.clear();
    }
  }

  @Override
  protected void connectClient() {
    client.connect();
  }

  @Override
  protected void disconnectClient() {
    // Waiting handlers are dropped and the mock timer is stopped before disconnecting, so neither
    // outlives the client.
    cancelPending();
    client.disconnect();
  }

  @Override
  protected boolean isConnecting() {
    return client.isConnecting();
  }

  @Override
  protected boolean isConnected() {
    return client.isConnected();
  }

  @Override
  protected void onConnected(Bundle bundle) {
    // Without the fine permission no updates are requested and the host activity asks for that
    // permission.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      requestLocationUpdates();
    } else {
      ((UploadHost) activity).requestAccessFineLocationPermission();
    }
  }

  @Override
  protected void onConnectionSuspended(int cause) {
    // Not used.
  }

  /**
   * Never waits for a new fix. It sends lastLocation, possibly null before the first update, when
   * a location provider is enabled, and sends null when none is.
   */
  @Override
  public void requestLastLocation(
      Context context, Handler resultHandler) {
    boolean useLastLocation = false;
    if (isLocationEnabled(context)) {
      if (lastLocation != null) {
        long diffMillis = System.currentTimeMillis() - lastLocation.getTime();
        boolean isFresh = diffMillis < 10000L;
      }
      useLastLocation = true;
    }
    Location location = useLastLocation ? lastLocation : null;
    resultHandler.sendMessage(LocationHandler.createMessage(location));
  }

  public void requestLocationUpdates() {
    // Without fine permission it returns after a warning, and no updates or mock mode start.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      Log.w(TAG,
          "requestLocationUpdates: Called without ACCESS_FINE_LOCATION permission");
      return;
    }
    LocationRequest request = LocationRequest.create();
    // Asks for an update every 10,000 ms, the same period as the mock timer.
    request.setInterval(10000L);
    // High accuracy priority
    request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this);
    if (MockLocation.coordinates != null) {
      // Mock mode is switched on before the timer starts, so the mock fixes it pushes are
      // accepted.
      LocationServices.FusedLocationApi.setMockMode(client, true);
      startMockLocation();
    }
  }
}
