/* Stand-in for android-maps-extensions' ClusterGroup: the group numbers a marker can take. */
package com.androidmapsextensions;

public final class ClusterGroup {
  public static final int NOT_CLUSTERED = -1;
  public static final int DEFAULT = 0;

  private ClusterGroup() {
  }
}
