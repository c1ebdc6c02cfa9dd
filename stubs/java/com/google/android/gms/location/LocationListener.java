/* Stand-in for Google Play services' LocationListener: receives the fused provider's fixes. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
  void onLocationChanged(Location location);
}
