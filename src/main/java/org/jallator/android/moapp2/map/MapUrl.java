/*
 * Serializable map mode holding the one URL that map data is fetched from.
 */
package org.jallator.android.moapp2.map;

import java.io.Serializable;
import java.net.URL;

public class MapUrl implements Serializable {
  public final URL url;

  public MapUrl(URL url) {
    this.url = url;
  }
}
