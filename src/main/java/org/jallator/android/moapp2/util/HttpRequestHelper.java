/*
 * Prepares outgoing HTTP connections that share cookies with the WebView. openConnection copies
 * the WebView cookie for the URL onto a new HttpURLConnection and adds the headers from
 * buildHeaders. It then lets an optional ConnectionConfigurer adjust the request, connects, and
 * writes any Set-Cookie replies back into the WebView CookieManager. buildHeaders collects build,
 * settings, display, connectivity, push token and preference values, but only when the URL matches
 * the configuration's header whitelist or no configuration exists yet. The private helpers turn
 * system values into the strings the headers carry.
 */
package org.jallator.android.moapp2.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jallator.android.moapp2.AppSettings;
import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.push.FcmMessagingService;
import org.jallator.android.moapp2.webview.WebViewActions;
import org.apache.commons.lang3.StringUtils;

public class HttpRequestHelper {
    private static final String TAG = "org.jallator.android.moapp2.g.j";

    /**
     * Runs after all generated headers are set and before connect(), so a header it sets replaces
     * the generated value.
     */
    public interface ConnectionConfigurer {
        /**
         * You can change anything about a connection before it is connected.
         */
        void configure(HttpURLConnection connection) throws IOException;
    }

    /**
     * setRequestProperty replaces any earlier value stored under the same header name.
     */
    private static void applyHeaders(Map<String, String> headers, HttpURLConnection connection) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    /**
     * Wi-Fi is checked before mobile, so a device with both connected reports "wifi". Returns null
     * when neither is connected.
     */
    private static @Nullable String getNetworkType(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return "wifi";
        } else if (mobileInfo != null && mobileInfo.isConnected()) {
            return "wwan";
        } else {
            return null;
        }
    }

    /**
     * With a configuration, a URL outside its whitelist gets an empty map and no headers at all.
     * With no configuration (first start) there is no whitelist to check, so every URL gets the
     * headers plus Moapp-First-Conf.
     */
    public static Map<String, String> buildHeaders(
            Context context,
            AppConfig serverConfiguration,
            Location location,
            URL downloadUrl
    ) {
        int apiLevel = Build.VERSION.SDK_INT;

        Map<String, String> headers = new HashMap<String, String>();

        Context appContext = context.getApplicationContext();

        // Headers are only sent to URLs whitelisted in the configuration
        if (serverConfiguration == null) {
            Log.w(TAG, "serverConfiguration is null. This is an error, if it's " +
                        "not a fresh install of the app!");
            headers.put("Moapp-First-Conf", "1");
        } else if (!isUrlAllowed(serverConfiguration, downloadUrl)) {
            return new HashMap<String, String>();
        } else {
            headers.put("Moapp-Current-Conf-Date", serverConfiguration.lastChange + "");
        }

        headers.put("Moapp-Type", "android");
        headers.put("Moapp-Phone-Name", Build.MODEL);
        headers.put("Moapp-Service-Id",
                AppSettings.getRequiredSetting(appContext, "com.jallator.android.moapp2.SERVICE_ID"));
        headers.put("Moapp-Udid", Settings.Secure.getString(
                appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        headers.put("Moapp-Build-Version", AppSettings.getBuildVersion(appContext));
        headers.put("Moapp-Version-Code", AppSettings.getVersionCode(appContext) + "");
        headers.put("Moapp-App-Version", AppSettings.getVersionName(appContext));
        headers.put("Moapp-Android-Api-Level", apiLevel + "");
        headers.put("Moapp-Android-Version", Build.VERSION.RELEASE + "");
        // The GPS timestamp uses the default locale and time zone, and the value carries no zone
        // marker.
        if (location != null) {
            headers.put("Moapp-Latitude", location.getLatitude() + "");
            headers.put("Moapp-Longitude", location.getLongitude() + "");
            headers.put("Moapp-Gps-Timestamp",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(new Date(location.getTime())));
        }
        // Reports which configured packages are installed: each name that getApplicationInfo
        // resolves is joined with commas, missing packages are skipped, and if none resolve the
        // value is an empty string.
        if (serverConfiguration != null) {
            List<String> installedPackageNames = new ArrayList<String>();
            List<String> appPackages = serverConfiguration.presenceCheckApps;
            for (String appPackage : appPackages) {
                try {
                    ApplicationInfo appInfo = appContext.getPackageManager()
                            .getApplicationInfo(appPackage, 0);
                    installedPackageNames.add(appInfo.packageName);
                } catch (PackageManager.NameNotFoundException ignored) { }
            }
            headers.put("Moapp-Installed-Apps", StringUtils.join(installedPackageNames, ","));
        }

        DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(appContext);

        headers.put("Moapp-Screen-Width", displayMetrics.widthPixels + "");
        headers.put("Moapp-Screen-Height", displayMetrics.heightPixels + "");
        headers.put("Moapp-XDPI", displayMetrics.xdpi + "");
        headers.put("Moapp-YDPI", displayMetrics.ydpi + "");

        headers.put("Moapp-DPI-Classification", getDensityClassification(displayMetrics));

        Display display = DisplayUtils.getDefaultDisplay(appContext);
        headers.put("Moapp-Screen-Orientation", getScreenOrientation(display));

        // This is null when no Wi-Fi or mobile network is connected, and the null entry is kept in
        // the map.
        String networkType = getNetworkType(appContext);
        headers.put("Moapp-Internet-Connection", networkType);

        headers.put("Moapp-Device-Token", FcmMessagingService.getToken());
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(
                WebViewActions.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The header is omitted when the stored local data is absent or empty.
        String localData = sharedPreferences.getString("moapp-local-data", "");
        if (!TextUtils.isEmpty(localData)) {
            headers.put("Moapp-Local-Data", localData);
        }
        // Former tokens are sent with the current token removed, and only when something remains.
        String formerDeviceTokensWithoutCurrentOne = FormerDeviceTokenStore.withoutDeviceToken(appContext, FcmMessagingService.getToken());
        if (!FormerDeviceTokenStore.isTokenListEmpty(formerDeviceTokensWithoutCurrentOne)) {
            headers.put("Moapp-Former-Device-Tokens", formerDeviceTokensWithoutCurrentOne);
        }

        // Check if background sync is enabled or restricted
        if (apiLevel >= Build.VERSION_CODES.P){
            // isBackgroundRestricted exists only from API 28 (P), so older devices send no
            // Moapp-Is-Background-Restricted header.
            ActivityManager activityManager = appContext.getSystemService(ActivityManager.class);
            if (activityManager == null) {
                Log.e(TAG, "Could not get activity manager");
            } else {
                headers.put("Moapp-Is-Background-Restricted", activityManager.isBackgroundRestricted()
                        ? "1" : "0");
            }
        }

        return headers;
    }

    /**
     * Matches densityDpi exactly, so in-between densities such as DENSITY_420 fall through to
     * DENSITY_UNKNOWN.
     */
    private static String getDensityClassification(DisplayMetrics metrics) {
        String dpiClass;
        switch (metrics.densityDpi){
            case DisplayMetrics.DENSITY_LOW:
                dpiClass = "DENSITY_LOW";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                dpiClass = "DENSITY_MEDIUM";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                dpiClass = "DENSITY_HIGH";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                dpiClass = "DENSITY_XHIGH";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                dpiClass = "DENSITY_XXHIGH";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                dpiClass = "DENSITY_XXXHIGH";
                break;
            default:
                dpiClass = "DENSITY_UNKNOWN";
        }

        return dpiClass;
    }

    /**
     * Derived from rotation alone: 0 or 180 degrees gives portrait and 90 or 270 gives landscape,
     * whatever the display's natural orientation.
     */
    private static String getScreenOrientation(Display display) {
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return "portrait";
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return "landscape";
        }

        return "unknown";
    }

    /**
     * matches() needs a pattern to cover the whole URL string, for example a host pattern must end
     * with .* to accept paths. An empty whitelist allows no URL.
     */
    private static boolean isUrlAllowed(AppConfig serverConfiguration, URL downloadUrl) {
        for (Pattern whitelistedUrl : serverConfiguration.httpHeaderWhitelist) {
            if (whitelistedUrl.matcher(downloadUrl.toString()).matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Connection with transfered cookies and filled header fields matching the request URL (whitelist etc.).
     * Does already call {@link HttpURLConnection#connect()}.
     */
    public static HttpURLConnection openConnection(
            final Context context, final AppConfig serverConfiguration, final Location location,
            final URL downloadUrl, final ConnectionConfigurer connectionConfigurer)
            throws IOException {
        // openConnection() only creates the connection object; nothing is sent until connect().
        HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();

        CookieManager cookieManager = CookieManager.getInstance();

        // The cookie is read before connecting, so the WebView's session applies to this request.
        String cookie = cookieManager.getCookie(connection.getURL().toString());
        if(cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }

        applyHeaders(HttpRequestHelper.buildHeaders(context, serverConfiguration, location, downloadUrl),
                connection);
        // The configurer runs after the generated headers, so it can override them.
        if (connectionConfigurer != null) {
            connectionConfigurer.configure(connection);
        }

        // A NullPointerException from connect() is rethrown as IOException, so callers only have
        // to handle I/O failures.
        try {
            connection.connect();
        } catch (NullPointerException unexpectedError) {
            unexpectedError.printStackTrace();
            throw new IOException("Could not connect()", unexpectedError);
        }

        // Send all cookies of this URL to WebView cookie storage, so we don't need to handle them ourselves
        storeCookies(connection.getHeaderFields().get("Set-Cookie"), cookieManager, connection.getURL().toString());

        return connection;
    }

    /**
     * Passes each Set-Cookie value unchanged to the WebView store. A response without that header
     * gives null and stores nothing.
     */
    private static void storeCookies(@Nullable List<String> cookies, CookieManager cookieStore, String url) {
        if (cookies != null) {
            for (String cookie : cookies) {
                cookieStore.setCookie(url, cookie);
            }
        }
    }
}
