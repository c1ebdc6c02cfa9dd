/*
 * Routes URIs coming from the app's content to the matching action. URIs whose scheme starts with
 * "http" open in a web view fragment. "moapp" URIs are dispatched by path to handlers for maps,
 * image upload, media, downloads, contacts, calendar events, configuration switches and a QR
 * scanner. Anything else goes to an external app. All UI work goes through the UploadHost in
 * activity, which attach or bind sets and detach clears. Activity results are only stored by
 * onActivityResult and are processed after bind's configuration load delivers an AppConfig. attach
 * must run first, because saveState, bind and detach use the upload helper it creates.
 */
package org.jallator.android.moapp2.mainactivity;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.jallator.android.moapp2.AppSettings;
import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.config.ConfigListener;
import org.jallator.android.moapp2.map.MapFragment;
import org.jallator.android.moapp2.map.MapUrl;
import org.jallator.android.moapp2.map.MapUrls;
import org.jallator.android.moapp2.util.ActionUri;
import org.jallator.android.moapp2.util.CachedObjectLoader;
import org.jallator.android.moapp2.util.CalendarEventIntents;
import org.jallator.android.moapp2.util.ContactIntentFactory;
import org.jallator.android.moapp2.util.JsonDownloader;
import org.jallator.android.moapp2.webview.WebViewActions;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlActionHandler {
    private ImageUploadHelper imageUploadHelper;
    /**
     * Host for every UI call; null after detach until the next attach or bind, which is why the
     * asynchronous JSON callbacks check it before use.
     */
    private UploadHost activity;

    /**
     * Holds only the latest activity result, so a second onActivityResult before the configuration
     * loads overwrites the first.
     */
    private ActivityResult pendingResult;

    /**
     * A scheme starting with "http" covers both http and https, and a null or other scheme falls
     * through to the external opener. MalformedURLException is an IOException, so a malformed URL
     * parameter in a moapp action surfaces here as the declared IOException.
     */
    public void handleUri(Context context, AppConfig appConfig, Uri uri) throws IOException {
        ActionUri actionUri = new ActionUri(uri);
        if (actionUri.scheme != null) {
            if (actionUri.scheme.startsWith("http")) {
                openUri(uri);
                return;
            } else if (actionUri.scheme.contentEquals("moapp")) {
                handleAction(context, appConfig, actionUri);
                return;
            }
        }
        activity.openExternal(uri);
    }

    /**
     * Request code 2000 lets handleScanResult tell scan results apart from image upload results.
     * Any exception from starting the scanner, such as no activity handling the action, leads to
     * the store listing instead.
     */
    private void openScanner() {
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

            activity.startActivityForResult(intent, 2000);
        } catch (Exception e) {
            // no scanner app installed, offer it in the store
            Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }

    /**
     * pendingResult is cleared before dispatch so a later bind does not process the same result
     * twice. Only a successful scan whose text parses as a java.net.URL opens, in the in-app web
     * view; scanned text "hello" throws MalformedURLException and is just logged. Every other
     * request code goes to the image upload helper, whatever the result code.
     */
    private void handleScanResult() {
        if (pendingResult != null) {
            ActivityResult activityResult = pendingResult;
            pendingResult = null;

            // 2000 is the request code of the QR scanner
            if (activityResult.requestCode == 2000) {
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    String contents = activityResult.data.getStringExtra("SCAN_RESULT");
                    if (!TextUtils.isEmpty(contents)) {
                        try {
                            URL scanResult = new URL(contents);
                            openUri(Uri.parse(scanResult.toString()));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                imageUploadHelper.onActivityResult(activityResult.context, activityResult.requestCode, activityResult.resultCode, activityResult.data);
            }
        }
    }

    /**
     * Offers every activity that can view the URL with this MIME type in a chooser. If none
     * matches, nothing is shown.
     */
    private void playMedia(URL url, String mimeType) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setDataAndType(Uri.parse(url.toString()), mimeType);

        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                Intent targetedShareIntent = new Intent(shareIntent);
                // Setting both component and package makes each intent open exactly that app
                // instead of resolving again.
                targetedShareIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                targetedShareIntent.setPackage(resolveInfo.activityInfo.packageName);
                targetedShareIntents.add(targetedShareIntent);
            }
            // The last target becomes the chooser's main intent and is removed from the list, and
            // the rest become initial intents, so each app appears once; three matches give one
            // main intent plus two extras.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.get(targetedShareIntents.size() - 1), "\u00d6ffnen in");
            targetedShareIntents.remove(targetedShareIntents.size() - 1);

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
            activity.startActivity(chooserIntent);
        }
    }

    private void downloadFile(Context context, URL url, String fileName) {
        // Without write permission this only asks the host to request it and queues nothing, so
        // the action has to be triggered again after the grant.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestAccessWriteExternalStorage();
        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.toString()));
            // The file goes to the public Downloads directory under the given name, and the system
            // notification stays visible after completion.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        }
    }

    /**
     * Passes the four values straight into app settings, including null for any parameter that was
     * missing from the action URI, then restarts the host with both restart flags set.
     */
    private void switchConfig(Context context, String serviceId, String tabSettingsUrl, String tokenUrl, String projectNumber) {
        AppSettings.putSetting(context, "com.jallator.android.moapp2.SERVICE_ID", serviceId);
        AppSettings.putSetting(context, "com.jallator.android.moapp2.TABSETTINGS_URL", tabSettingsUrl);
        AppSettings.putSetting(context, "com.jallator.android.moapp2.TOKEN_URL", tokenUrl);
        AppSettings.putSetting(context, "com.jallator.android.moapp2.PROJECT_NUMBER", projectNumber);
        activity.restartActivity(true, true);
    }

    /**
     * Parse and JSON errors thrown here are caught and logged by fetchJson.
     */
    private interface JsonCallback {
        void accept(JSONObject json) throws ParseException, JSONException;
    }

    /**
     * Shows progress and downloads the JSON asynchronously. The Handler has no explicit looper, so
     * the result arrives on the looper of the thread that called this method, where progress is
     * hidden and a non-null result is passed to the callback. A null result only hides the
     * progress.
     */
    private void fetchJson(final Context context, AppConfig appConfig, URL url, final JsonCallback callback) {
        activity.showIndeterminateProgress();
        JsonDownloader.fetchJson(context, appConfig, null, url, new Handler(new JsonDownloader.JsonMessageHandler() {
            @Override
            public void onJson(JSONObject jsonObject) {
                // The host may have been detached while the request was in flight.
                if (activity != null) {
                    activity.hideProgress();
                }
                if (jsonObject != null) {
                    try {
                        callback.accept(jsonObject);
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
    }

    /**
     * Starts the insert-contact intent built from the fetched JSON, skipping it when the factory
     * returns null or the host was detached meanwhile.
     */
    private void addAddress(final Context context, AppConfig appConfig, URL url) {
        fetchJson(context, appConfig, url, new JsonCallback() {
            @Override
            public void accept(JSONObject json) throws JSONException {
                if (activity != null) {
                    Intent intent = ContactIntentFactory.createInsertContactIntent(context, activity, json);
                    if (intent != null) {
                        activity.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Same flow as addAddress, but the JSON becomes a calendar intent, whose builder may also
     * throw ParseException.
     */
    private void addEvent(final Context context, AppConfig appConfig, URL url) {
        fetchJson(context, appConfig, url, new JsonCallback() {
            @Override
            public void accept(JSONObject json) throws ParseException, JSONException {
                if (activity != null) {
                    Intent intent = CalendarEventIntents.buildCalendarIntent(context, activity, json);
                    if (intent != null) {
                        activity.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Each known path returns once handled, even when required parameters are missing, so only a
     * null or unknown path reaches openExternal with the original URI.
     */
    private void handleAction(Context context, AppConfig appConfig, ActionUri actionUri) throws IOException {
        if (actionUri.path != null) {
            if (actionUri.path.contentEquals("openwebview")) {
                String url = actionUri.queryParams.get("url");
                if (!TextUtils.isEmpty(url)) {
                    Uri parsedUri = Uri.parse(url);
                    String mode = actionUri.queryParams.get("mode");
                    // "external" leaves the app, "standalone" uses the host's own web view, and
                    // any other or missing mode opens a web view fragment.
                    if ("external".equals(mode)) {
                        activity.openExternal(parsedUri);
                    } else if ("standalone".equals(mode)) {
                        activity.openInWebView(parsedUri);
                    } else {
                        openUri(parsedUri);
                    }
                }
                return;
            } else if (actionUri.path.contentEquals("reload")) {
                reload(WebViewActions.WebViewAction.UriAction);
                return;
            } else if (actionUri.path.contentEquals("openmap")) {
                String baseUrlParam = actionUri.queryParams.get("url");
                if (!TextUtils.isEmpty(baseUrlParam)) {
                    // The whole ActionUri goes to the map too, so its other query parameters reach
                    // the fragment.
                    openMap(new MapUrl(new URL(baseUrlParam)), actionUri);
                }
                return;
            } else if (actionUri.path.contentEquals("markwaypoint")) {
                String redirectUrlParam = actionUri.queryParams.get("redirectURL");
                // redirectURL is required; the map config and waypoint URLs are optional and stay
                // null when absent.
                if (!TextUtils.isEmpty(redirectUrlParam)) {
                    URL mapConfigUrl = null;
                    String mapConfigParam = actionUri.queryParams.get("mapconfigURL");
                    if (!TextUtils.isEmpty(mapConfigParam)) {
                        mapConfigUrl = new URL(mapConfigParam);
                    }

                    URL markWaypointUrl = null;
                    String markwaypointParam = actionUri.queryParams.get("markwaypointURL");
                    if (!TextUtils.isEmpty(markwaypointParam)) {
                        markWaypointUrl = new URL(markwaypointParam);
                    }

                    openMap(new MapUrls(mapConfigUrl, markWaypointUrl, new URL(redirectUrlParam)), actionUri);
                }
                return;
            } else if (actionUri.path.contentEquals("uploadimage")) {
                String uploadUrl = actionUri.queryParams.get("uploadURL");
                String redirectUrl = actionUri.queryParams.get("redirectURL");

                if (!TextUtils.isEmpty(uploadUrl) && !TextUtils.isEmpty(redirectUrl)) {
                    Uri parsedUploadUrl = Uri.parse(uploadUrl);
                    Uri parsedRedirectUrl = Uri.parse(redirectUrl);
                    // The chosen image comes back later through onActivityResult and is handed to
                    // the helper by handleScanResult.
                    imageUploadHelper.openImageChooser(context, parsedUploadUrl, parsedRedirectUrl);
                }
                return;
            } else if (actionUri.path.contentEquals("playmedia")) {
                String url = actionUri.queryParams.get("url");
                String mimeType = actionUri.queryParams.get("mime_type");
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(mimeType)) {
                    playMedia(new URL(url), mimeType);
                }
                return;
            } else if (actionUri.path.contentEquals("downloadfile")) {
                String url = actionUri.queryParams.get("url");
                String fileName = actionUri.queryParams.get("filename");
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(fileName)) {
                    downloadFile(context, new URL(url), fileName);
                }
                return;
            } else if (actionUri.path.contentEquals("addaddress")) {
                String url = actionUri.queryParams.get("url");
                if (!TextUtils.isEmpty(url)) {
                    addAddress(context, appConfig, new URL(url));
                }
                return;
            } else if (actionUri.path.contentEquals("addevent")) {
                String url = actionUri.queryParams.get("url");
                if (!TextUtils.isEmpty(url)) {
                    addEvent(context, appConfig, new URL(url));
                }
                return;
            } else if (actionUri.path.contentEquals("switchconfig")) {
                String serviceId = actionUri.queryParams.get("service_id");
                String tabSettingsUrl = actionUri.queryParams.get("tabsettings_url");
                String tokenUrl = actionUri.queryParams.get("token_url");
                String projectNumber = actionUri.queryParams.get("project_number");
                // Unlike the other actions, nothing is checked here, so missing parameters reach
                // switchConfig as null.
                switchConfig(context, serviceId, tabSettingsUrl, tokenUrl, projectNumber);
                return;
            } else if (actionUri.path.contentEquals("openreader")) {
                openScanner();
                return;
            }
        }

        activity.openExternal(actionUri.uri);
    }

    /**
     * Snapshot of one onActivityResult call, kept until the configuration has loaded.
     */
    private class ActivityResult {
        private final Context context;
        private final int requestCode;
        private final int resultCode;
        private final Intent data;
        public ActivityResult(Context context, int requestCode, int resultCode, Intent data) {
            this.context = context;
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // Only records the result; handling waits for handleScanResult in bind's configuration
        // callback.
        pendingResult = new ActivityResult(context, requestCode, resultCode, data);
    }

    public void attach(Bundle savedInstanceState, UploadHost host) {
        activity = host;
        // A fresh helper is created on every attach, and its state is restored from
        // savedInstanceState, which may be null on a first start.
        imageUploadHelper = new ImageUploadHelper();
        imageUploadHelper.restoreState(savedInstanceState, host);
    }

    public void saveState(Bundle outState) {
        imageUploadHelper.saveState(outState);
    }

    public void bind(final Context context, ConfigListener configListener, final UploadHost host) {
        activity = host;
        // The configuration loads asynchronously; once a non-null AppConfig arrives, the upload
        // helper is attached and any pending activity result is processed.
        configListener.loadConfiguration(new Handler(new CachedObjectLoader.NonNullObjectHandler<AppConfig>() {
            @Override
            public void onResult(AppConfig result) {
                imageUploadHelper.attach(context, result, host);
                handleScanResult();
            }
        }));
    }

    public void detach() {
        // After this, the in-flight JSON callbacks skip their UI work, and direct calls that use
        // activity need a new attach or bind first.
        activity = null;
        imageUploadHelper.stop();
    }

    /**
     * In this class, urls is either a MapUrl or a MapUrls.
     */
    public void openMap(Serializable urls, ActionUri actionUri) {
        activity.showFragment(MapFragment.newInstance(urls, actionUri));
    }

    public void openUri(Uri uri) {
        activity.showFragment(WebViewActions.createFragment(uri));
    }

    public void reload(WebViewActions.WebViewAction action) {
        activity.applyWebViewAction(action);
    }
}
