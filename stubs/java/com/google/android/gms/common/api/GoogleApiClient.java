/* Stand-in for Google Play services' GoogleApiClient: there is no Play services process to bind
 * to, so connecting always succeeds and reports onConnected on the main thread. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * The Builder ignores the failure listener and every added Api, so onConnectionFailed and
 * onConnectionSuspended never fire; the real client reports failures through that listener.
 */
public class GoogleApiClient {
  private final Context context;
  private final ConnectionCallbacks callbacks;
  private boolean connecting;
  private boolean connected;

  GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
    this.context = context;
    this.callbacks = callbacks;
  }

  public Context getContext() {
    return context;
  }

  public void connect() {
    if (connected || connecting) {
      return;
    }
    connecting = true;
    new Handler(Looper.getMainLooper()).post(() -> {
      // A disconnect() before this runs cancels the connection.
      if (connecting) {
        connecting = false;
        connected = true;
        callbacks.onConnected(null);
      }
    });
  }

  public void disconnect() {
    connecting = false;
    connected = false;
  }

  public boolean isConnecting() {
    return connecting;
  }

  public boolean isConnected() {
    return connected;
  }

  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public static final class Builder {
    private final Context context;
    private final ConnectionCallbacks callbacks;

    public Builder(Context context, ConnectionCallbacks callbacks,
        OnConnectionFailedListener failedListener) {
      this.context = context;
      this.callbacks = callbacks;
    }

    public Builder addApi(Api api) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(context, callbacks);
    }
  }
}
