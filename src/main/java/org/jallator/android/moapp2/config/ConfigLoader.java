/*
 * Loads the app configuration through CachedObjectLoader, either from config.json in the app's
 * files directory or from the URL held in a required app setting. A download is parsed into
 * AppConfig before it is saved, and each attempt time is recorded in SharedPreferences. Staleness
 * combines that timestamp, the config's reload interval and a per-start flag. setFromBundle must
 * run before start, so that a restored instance skips the refresh once.
 */
package org.jallator.android.moapp2.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jallator.android.moapp2.AppSettings;
import org.jallator.android.moapp2.util.CachedObjectLoader;
import org.jallator.android.moapp2.util.HttpRequestHelper;
import org.jallator.android.moapp2.util.JsonFileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.io.IOUtils;

public class ConfigLoader extends CachedObjectLoader<AppConfig> {
    private static final String TAG = "org.jallator.android.moapp2.f.c";

    private boolean hasSavedState;
    private boolean needsRefresh;

    public ConfigLoader(Handler handler) {
        super(TAG, handler);
    }

    private static long getLastDownloadAttempt(Context context) {
        // The default of -1 means no attempt is recorded; now minus -1 then exceeds any interval,
        // so the first check counts as stale.
        SharedPreferences prefs = context.getSharedPreferences(ConfigLoader.class.getSimpleName(), Context.MODE_PRIVATE);
        return prefs.getLong("lastDownloadAttempt", -1);
    }

    @SuppressLint("CommitPrefEdits")
    private static void saveLastDownloadAttempt(Context context, long lastDownloadAttempt) {
        SharedPreferences prefs = context.getSharedPreferences(ConfigLoader.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastDownloadAttempt", lastDownloadAttempt);
        // commit writes synchronously, so the timestamp is persisted before the request begins.
        editor.commit();
    }

    @Override
    public void start() {
        super.start();

        // Consumes the saved-state flag: a restored start skips the refresh, and the reset makes
        // the next start refresh again unless setFromBundle is called anew.
        this.needsRefresh = !this.hasSavedState;
        this.hasSavedState = false;
    }

    @Override
    protected boolean deleteFile(Context context) {
        // An already absent file counts as successfully deleted.
        return AppConfig.configFile(context).exists() ? AppConfig.configFile(context).delete() : true;
    }

    public void requestLoad(Context context, Handler handler) {
        load(context, null, handler);
    }

    @Override
    protected AppConfig fetchFromNetwork(Context context, AppConfig config, AppConfig oldObject) throws IOException, JSONException {
        String url = AppSettings.getRequiredSetting(context, "com.jallator.android.moapp2.TABSETTINGS_URL");

        // Stamped before connecting, so failed downloads also hold back the next retry.
        saveLastDownloadAttempt(context, System.currentTimeMillis());

        InputStream is = null;
        HttpURLConnection connection = null;

        try {
            connection = HttpRequestHelper.openConnection(context, oldObject, null, new URL(url), null);

            is = connection.getInputStream();

            JSONObject json = new JSONObject(IOUtils.toString(is));
            // Building AppConfig before writing means a body that lacks required keys throws and
            // never replaces the saved file.
            AppConfig settings = new AppConfig(json);

            JsonFileUtils.writeJson(json, AppConfig.configFile(context));

            return settings;
        } finally {
            IOUtils.closeQuietly(is);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected boolean isStale(Context context, AppConfig loaded) {
        // The interval is converted to milliseconds, e.g. 900 s needs more than 900000 ms since
        // the last attempt; while needsRefresh is false it is never stale.
        return this.needsRefresh && System.currentTimeMillis() - getLastDownloadAttempt(context) > loaded.reloadIntervalSeconds * 1000;
    }

    @Override
    protected Message toMessage(AppConfig loaded) {
        return NonNullObjectHandler.wrapMessage(loaded);
    }

    public void setFromBundle(Bundle state) {
        // Any non-null state, even an empty one, marks the next start as restored.
        this.hasSavedState = state != null;
    }

    @Override
    protected AppConfig loadFromFile(Context context) {
        // A missing or unparsable file yields null; parse errors are only printed.
        if (AppConfig.configFile(context).exists()) {
            try {
                return AppConfig.load(context);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
