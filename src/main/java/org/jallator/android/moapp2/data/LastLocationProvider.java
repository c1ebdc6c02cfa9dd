/*
 * Contract for handing a last known location to a Handler as a message.
 */
package org.jallator.android.moapp2.data;

import android.content.Context;
import android.os.Handler;

public interface LastLocationProvider {
  void requestLastLocation(Context context, Handler handler);
}
