/* Stand-in for Firebase Cloud Messaging's RemoteMessage: a message's data map, carried as the String
 * extras of a Bundle, as the push service hands it to FirebaseMessagingService. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle != null ? bundle : new Bundle();
  }

  /** The extras that are not the push service's own (from, google.*, gcm.*, ...). */
  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
          && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
        data.put(key, (String) value);
      }
    }
    return data;
  }
}
