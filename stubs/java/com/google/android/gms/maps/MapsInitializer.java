/* Stand-in for Google Play services' MapsInitializer: the in-memory map of the map library stand-in
 * needs no renderer, so there is nothing to load. */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
  private MapsInitializer() {
  }

  public static synchronized int initialize(Context context) {
    return ConnectionResult.SUCCESS;
  }
}
