/* Stand-in for android-maps-extensions' ClusteringSettings: set on a GoogleMap, it turns clustering
 * on. */
package com.androidmapsextensions;

public class ClusteringSettings {
  private DefaultClusterOptionsProvider clusterOptionsProvider;

  public ClusteringSettings clusterOptionsProvider(DefaultClusterOptionsProvider provider) {
    clusterOptionsProvider = provider;
    return this;
  }
}
