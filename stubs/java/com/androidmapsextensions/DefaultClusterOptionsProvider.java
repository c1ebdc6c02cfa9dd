/* Stand-in for android-maps-extensions' DefaultClusterOptionsProvider: gives cluster markers their
 * look; the in-memory map draws nothing, so it only stands in the clustering settings. */
package com.androidmapsextensions;

import android.content.res.Resources;

public class DefaultClusterOptionsProvider {
  public DefaultClusterOptionsProvider(Resources resources) {
  }
}
