/* Stand-in for Firebase Instance ID: there is no push service to register with, so the token is a
 * random UUID made once per install and kept in the app's private preferences. */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
  private static final String PREFERENCES_NAME = "com.google.android.gms.appid";
  private static final String TOKEN_KEY = "token";

  private final Context context;

  private FirebaseInstanceId(Context context) {
    this.context = context;
  }

  /** The real one finds the app through FirebaseApp; this one asks ActivityThread for it. */
  public static FirebaseInstanceId getInstance() {
    try {
      return new FirebaseInstanceId((Context) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("No application to keep the token in", e);
    }
  }

  public Task<InstanceIdResult> getInstanceId() {
    final String token = getToken();
    return Tasks.forResult(() -> token);
  }

  /**
   * Never null here, unlike Firebase, which returns null until a token has been fetched.
   */
  public String getToken() {
    SharedPreferences preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    String token = preferences.getString(TOKEN_KEY, null);
    if (token == null) {
      token = UUID.randomUUID().toString();
      preferences.edit().putString(TOKEN_KEY, token).apply();
    }
    return token;
  }
}
