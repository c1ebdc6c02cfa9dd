/*
 * Downloads a JSON object over HTTP on a background thread and hands it to an Android Handler.
 * fetchJson starts a new thread for each call. That thread opens the connection through
 * HttpRequestHelper, so cookies and whitelisted headers apply. It then parses the whole body into
 * a JSONObject and sends it in Message.obj, where JsonMessageHandler unwraps it and calls onJson.
 */
package org.jallator.android.moapp2.util;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jallator.android.moapp2.config.AppConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.io.IOUtils;

public class JsonDownloader {
    /**
     * onJson receives null when the download or the parsing failed, so implementations must check
     * for it.
     */
    public abstract static class JsonMessageHandler implements Handler.Callback {
        @Override
        public final boolean handleMessage(Message msg) {
            onJson((JSONObject) msg.obj);

            return true;
        }

        public static Message wrapMessage(JSONObject jsonObject) {
            Message message = new Message();
            message.obj = jsonObject;
            return message;
        }

        public abstract void onJson(JSONObject json);
    }

    public static void fetchJson(
            final Context context,
            final AppConfig serverConfiguration,
            final Location appLocation,
            final URL jsonUrl,
            final Handler handler
    ) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = downloadJson(context, serverConfiguration, appLocation, jsonUrl);
                    handler.sendMessage(JsonMessageHandler.wrapMessage(jsonObject));
                } catch (IOException|JSONException e) {
                    e.printStackTrace();
                    handler.sendMessage(JsonMessageHandler.wrapMessage(null));
                }
            }
        }).start();
    }

    /**
     * @throws IOException is also thrown if the server returned an HTTP error status code
     */
    private static JSONObject downloadJson(Context context, AppConfig serverConfiguration,
                                           Location location, URL downloadUrl)
            throws IOException, JSONException {
        InputStream is = null;
        HttpURLConnection connection = null;
        try {
            // getInputStream throws for an HTTP error status, so an error body is never parsed.
            // The finally block releases the stream and the connection either way.
            connection = HttpRequestHelper.openConnection(
                    context, serverConfiguration, location, downloadUrl, null);
            is = connection.getInputStream();
            return new JSONObject(IOUtils.toString(is));
        } finally {
            IOUtils.closeQuietly(is);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
