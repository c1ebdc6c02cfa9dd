/*
 * Turns incoming data messages into system notifications that open MainActivity, optionally
 * carrying a URI taken from the message. Title, body, open URI and large icon are read from the
 * message data. Their fallbacks are the app's display name, no notification at all, no URI and the
 * launcher icon. onNewToken keeps the current registration token in a static field.
 * sendTokenToServer separately makes a POST request to the token URL stored in app settings.
 */
package org.jallator.android.moapp2.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ch.moapp.ekzmelder.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.jallator.android.moapp2.AppSettings;
import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.util.HttpRequestHelper;
import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String logTag = FcmMessagingService.class.getName();

    /**
     * Static, so shared by the process; null until onNewToken or setToken sets it.
     */
    private static String fcmToken;

    public static void sendTokenToServer(Context context, final AppConfig appConfig) {
        URL appTokenUrl = null;

        try {
            appTokenUrl = new URL(AppSettings.getSetting(context, "com.jallator.android.moapp2.TOKEN_URL"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Nothing is sent when the stored URL could not be parsed or when appConfig is null.
        if(appTokenUrl != null && appConfig != null) {
            HttpURLConnection con = null;

            try {
                con = HttpRequestHelper.openConnection(context, appConfig, null, appTokenUrl, new HttpRequestHelper.ConnectionConfigurer() {
                    @Override
                    public void configure(HttpURLConnection con) throws ProtocolException {
                        con.setRequestMethod("POST");
                    }
                });

                // getResponseCode performs the request; both 200 OK and 201 Created count as
                // success, and any other status is only logged.
                if(con.getResponseCode() != HttpURLConnection.HTTP_OK && con.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                    Log.e(logTag, "FCM token could not be sent: " + con.getResponseCode());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnects in finally so the connection is released even when reading the
                // response throws.
                if(con != null){
                    con.disconnect();
                }
            }
        }
    }

    public static String getToken() {
        return fcmToken;
    }

    public static void setToken(String token) {
        fcmToken = token;
    }

    @Override
    public void onNewToken(String token) {
        setToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages without a data payload are ignored here.
        if (remoteMessage.getData().size() > 0) {
            JSONObject data = new JSONObject(remoteMessage.getData());
            String title = getTitle(this, data);
            String body = getBody(data);
            Uri openUri = getOpenUrl(data);
            // The image is downloaded synchronously before the notification is built, so a slow
            // image server delays the notification.
            Bitmap icon = loadImage(data, getResources());

            // A missing or empty body suppresses the notification. A null open URI just leaves the
            // intent without data.
            if (!TextUtils.isEmpty(body)) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setData(openUri);
                // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of
                // creating another.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                showNotification(this, title, body, icon, pendingIntent);
            }
        }
    }

    private void showNotification(Context context, String title, String body, Bitmap largeIcon, PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(logTag, "NotificationManager not available");
            return;
        }

        NotificationCompat.Builder notificationBuilder;
        // From Android O notifications go to a channel, here "channel_general"; older versions use
        // the channel-less builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context, "channel_general");
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setSmallIcon(R.drawable.moapp_ic_notification);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // BigTextStyle shows the whole body when expanded instead of one truncated line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);
        notificationBuilder.setStyle(bigTextStyle);

        notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        Notification notification = notificationBuilder.build();
        // The id is the current time in milliseconds cast to int. Successive notifications
        // therefore usually get different ids and stack instead of replacing each other.
        notificationManager.notify((int) System.currentTimeMillis() /* ID of notification */, notification);
    }

    /**
     * A missing "img" key fails silently, while a malformed URL or failed download is logged. All
     * three failures fall back to the launcher icon.
     */
    private static Bitmap loadImage(JSONObject data, Resources res) {
        try {
            String imageUrl = data.getString("img");
            URL url = new URL(imageUrl);
            InputStream stream = url.openConnection().getInputStream();
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                IOUtils.closeQuietly(stream);
            }
        } catch (JSONException e) {
            // no image link
        } catch (MalformedURLException e) {
            Log.e(logTag, "Invalid notification image url", e);
        } catch (IOException e) {
            Log.e(logTag, "Could not download notification image", e);
        }
        return BitmapFactory.decodeResource(res, R.drawable.moapp_ic_launcher);
    }

    private static String getBody(JSONObject data) {
        try {
            return data.getString("body");
        } catch (JSONException e) {
            Log.e(logTag, "Could not get notification body", e);
        }
        return null;
    }

    private static Uri getOpenUrl(JSONObject data) {
        try {
            // The "ou" value is itself a JSON string that must contain a "url" field. A missing
            // key or unparsable text yields null.
            JSONObject openAction = new JSONObject(data.getString("ou"));
            return Uri.parse(openAction.getString("url"));
        } catch (JSONException e) {
            // no open url
        }
        return null;
    }

    private static String getTitle(Context context, JSONObject data) {
        AppConfig appConfig = null;
        try {
            // The configuration is loaded on every call, even when a title is present, because
            // optString's fallback argument is evaluated first. Load failures leave it null, and
            // the display name is then computed without a config.
            appConfig = AppConfig.load(context);
        } catch (IOException e) {
            // no app config
        } catch (JSONException e) {
            // no app config
        }

        return data.optString("title", AppSettings.getDisplayName(context, appConfig));
    }
}
