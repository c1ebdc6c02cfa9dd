/* Stand-in for Google Play services' LocationRequest: how often and how exactly to locate. */
package com.google.android.gms.location;

public final class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;
  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

  long interval = 60 * 60 * 1000L;
  int priority = PRIORITY_BALANCED_POWER_ACCURACY;

  private LocationRequest() {
  }

  public static LocationRequest create() {
    return new LocationRequest();
  }

  /**
   * Negative values are kept here; Play services throws IllegalArgumentException for them.
   */
  public LocationRequest setInterval(long millis) {
    interval = millis;
    return this;
  }

  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }
}
