/*
 * Serializable crosshair mode: infoUrl supplies map data, postUrl receives the chosen location or
 * is null to skip posting, templateUrl is opened afterwards.
 */
package org.jallator.android.moapp2.map;

import java.io.Serializable;
import java.net.URL;

public class MapUrls implements Serializable {
  public final URL infoUrl;
  public final URL postUrl;
  public final URL templateUrl;

  public MapUrls(URL infoUrl, URL postUrl, URL templateUrl) {
    this.infoUrl = infoUrl;
    this.postUrl = postUrl;
    this.templateUrl = templateUrl;
  }
}
