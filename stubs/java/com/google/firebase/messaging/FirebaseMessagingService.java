/* Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the push service starts it with
 * an Intent, action com.google.firebase.MESSAGING_EVENT with the message's data as extras, or
 * com.google.firebase.messaging.NEW_TOKEN with the extra "token"; handleIntent passes it to
 * onMessageReceived or onNewToken, on a worker thread as the real service does. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    executor.execute(() -> {
      handleIntent(intent);
      stopSelf(startId);
    });
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    executor.shutdown();
    super.onDestroy();
  }

  public void handleIntent(Intent intent) {
    if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
      onNewToken(intent.getStringExtra("token"));
    } else if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
      // Every event reaches onMessageReceived; Firebase routes deleted-message and send events to
      // onDeletedMessages, onMessageSent and onSendError.
      onMessageReceived(new RemoteMessage(intent.getExtras()));
    }
  }

  public void onMessageReceived(RemoteMessage remoteMessage) {
  }

  public void onNewToken(String token) {
  }
}
