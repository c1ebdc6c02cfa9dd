/* Stand-in for Google Play services' BitmapDescriptorFactory: marker images. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Works before map initialization, where the real factory throws.
 */
public final class BitmapDescriptorFactory {
  public static final float HUE_GREEN = 120.0f;
  public static final float HUE_ROSE = 330.0f;

  private BitmapDescriptorFactory() {
  }

  public static BitmapDescriptor fromBitmap(Bitmap image) {
    return new BitmapDescriptor(image, 0f);
  }

  public static BitmapDescriptor defaultMarker(float hue) {
    return new BitmapDescriptor(null, hue);
  }
}
