/*
 * Runs once when the app process starts and prepares shared state before any activity uses it. It
 * sets up the WebView cookie sync manager, seeds default settings and registers the general
 * notification channel.
 */
package org.jallator.android.moapp2;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieSyncManager;

/**
 * Entry point to the MoApp app itself, i.e. to what app-specific things it does on the device.
 *
 */
public class MoAppApplication extends Application {
  private static final String TAG = MoAppApplication.class.getName();

  private void createNotificationChannels() {
    // Notification channels exist only from Android O on, so older versions skip this step.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("channel_general",
          "Allgemein", NotificationManager.IMPORTANCE_DEFAULT);
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm == null) {
        Log.e(TAG, "NotificationManager not available");
        return;
      }
      nm.createNotificationChannel(channel);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    CookieSyncManager.createInstance(this);
    // Application.onCreate runs before any activity, so settings read later find the seeded
    // defaults.
    AppSettings.initDefaults(this);
    createNotificationChannels();
  }
}
