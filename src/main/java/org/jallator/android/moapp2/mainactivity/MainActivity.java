/*
 * Hosts the app's main screen. It loads a configuration through configLoader, builds the side
 * drawer of navigation tabs from it, shows a toolbar logo or title, and sends URIs from the
 * drawer, the toolbar, incoming intents and other components to urlActionHandler, which shows
 * content through showFragment. Each step that needs the configuration asks configLoader for it
 * with a Handler callback rather than keeping it in a field. StartupCallbacks toggles a splash
 * view while a download runs and restarts the activity when a newer configuration arrives. onStart
 * connects the loader, location and URL handler, and onStop releases them in reverse order.
 */
package org.jallator.android.moapp2.mainactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.moapp.ekzmelder.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import org.jallator.android.moapp2.AppSettings;
import org.jallator.android.moapp2.PreferenceUtils;
import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.config.ConfigListener;
import org.jallator.android.moapp2.config.ConfigLoader;
import org.jallator.android.moapp2.config.NavSection;
import org.jallator.android.moapp2.config.NavTab;
import org.jallator.android.moapp2.data.LastLocationProvider;
import org.jallator.android.moapp2.data.LocationProvider;
import org.jallator.android.moapp2.map.MapFragment;
import org.jallator.android.moapp2.push.FcmMessagingService;
import org.jallator.android.moapp2.util.AppCacheFiles;
import org.jallator.android.moapp2.util.BitmapLoader;
import org.jallator.android.moapp2.util.CachedObjectLoader;
import org.jallator.android.moapp2.util.DisplayUtils;
import org.jallator.android.moapp2.util.FormerDeviceTokenStore;
import org.jallator.android.moapp2.util.PermissionDialogs;
import org.jallator.android.moapp2.webview.StandaloneWebViewActivity;
import org.jallator.android.moapp2.webview.WebViewActions;

/**
 * Hauptklasse der Web-App
 */
public class MainActivity extends AppCompatActivity implements
    LastLocationProvider, ConfigListener, UploadHost {

    /**
     * Intent extra key, prefixed with the class name, that onCreate reads to decide whether to
     * purge the cached configuration. When the extra is missing it defaults to true, so a launch
     * without it also purges.
     */
    private static final String RELOAD_CONFIG_EXTRA
        = MainActivity.class.getName() + ".reload_config";

    /**
     * Intent extra key that decides whether onCreate clears the app's cached files. It defaults to
     * false, so only restartActivity(…, true) sets it.
     */
    private static final String RELOAD_CACHED_FILES_EXTRA
        = MainActivity.class.getName() + ".reload_cached_files";

    private static final String TAG = MainActivity.class.getName();

    private ProgressBar progressBar;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ImageButton drawerToggleButton;
    /**
     * Holds only the dialog from the latest showLoadingDialog call; hideLoadingDialog acts on this
     * one alone.
     */
    private ProgressDialog progressDialog;

    /**
     * Intent waiting to be handled. It is set in onCreate and onNewIntent, and onResume reads its
     * data URI once, then clears it so the same link is not opened again.
     */
    private Intent pendingIntent;

    private LocationProvider locationProvider;
    private ConfigLoader configLoader;
    private UrlActionHandler urlActionHandler;

    /**
     * Unchecks every drawer row and redraws the adapter so the highlight disappears. It does
     * nothing before the drawer has an adapter.
     */
    private void clearListChoices()
    {
        if (drawerList != null && drawerList.getAdapter() != null)
        {
            drawerList.clearChoices();
            ((DrawerAdapter)drawerList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Searches the active sections in order and returns the first tab whose action URI equals uri,
     * or null when none match. uri must not be null, because equals is called on it.
     */
    private NavTab findEntryByUri(final AppConfig config, final Uri uri)
    {
        for (NavSection section:config.activeNavSections)
        {
            for (NavTab entry:section.getItems())
            {
                if (uri.equals(entry.action.uri))
                {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first tab in section order whose id equals id. A null id matches nothing, since
     * entry.id.equals(null) is false.
     */
    private NavTab findEntryById(final AppConfig config, final String id) {
        for (NavSection section:config.activeNavSections)
        {
            for (NavTab entry:section.getItems())
            {
                if (entry.id.equals(id))
                {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Returns the action URI of the tab whose id equals config.startTabId, or null. The break only
     * leaves the inner loop, so if several sections hold a tab with that id, the last section's
     * tab wins.
     */
    private Uri findCurrentUri(final AppConfig config)
    {
        Uri uri = null;
        for (NavSection section:config.activeNavSections)
        {
            for (NavTab entry:section.getItems())
            {
                if (entry.id.equals(config.startTabId))
                {
                    uri = entry.action.uri;
                    break;
                }
            }
        }
        return uri;
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1)
        {
            locationProvider.onActivityResult(requestCode, resultCode);
        }
        else
        {
            urlActionHandler.onActivityResult(this, requestCode,
                resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Kept so onResume can open the launch intent's data URI once the activity is visible.
        pendingIntent = getIntent();

        // The Handler is built with no explicit Looper, so StartupCallbacks runs on the thread
        // calling onCreate, which is the main thread.
        configLoader = new ConfigLoader(new Handler(new StartupCallbacks()));

        // Purging and cache clearing only happen on a fresh start. A recreation with saved state,
        // such as after rotation, keeps the loaded configuration.
        if (savedInstanceState == null)
        {
            if (getIntent().getBooleanExtra(RELOAD_CONFIG_EXTRA, true))
            {
                try
                {
                    // A failed purge is only logged, and startup goes on with whatever
                    // configuration is still stored.
                    configLoader.purge(this);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (getIntent().getBooleanExtra(RELOAD_CACHED_FILES_EXTRA, false))
            {
                AppCacheFiles.clearAppCaches(this);
            }

        }

        // Request code 1 is used for location results. onActivityResult sends code 1 to the
        // location provider and every other code to urlActionHandler.
        locationProvider = new LocationProvider(this, 1);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.moapp_activity_main);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);

        // The action bar stays hidden until onStart's configuration callback or the splash timeout
        // shows it. This avoids an empty toolbar before the logo or title is known.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().hide();

        drawerToggleButton
            = (ImageButton)findViewById(R.id.toolbar_drawer_toggle_button);
        // Toggles the drawer on the end side, which must match the gravity the drawer layout uses,
        // or open and close have no effect.
        drawerToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });

        progressBar = (ProgressBar)findViewById(R.id.progressbar);

        // Restores loader, location and URL handler state from the saved bundle, which is null on
        // a fresh start.
        configLoader.setFromBundle(savedInstanceState);
        locationProvider.restoreState(savedInstanceState);

        urlActionHandler = new UrlActionHandler();
        urlActionHandler.attach(savedInstanceState, this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        ImageButton drawerCloseButton
            = (ImageButton)findViewById(R.id.toolbar_drawer_close_button);
        drawerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                }
            }
        });

        // Navigationsliste auf zwei Drittel der Bildschirmbreite begrenzen
        if (DisplayUtils.isTablet(this))
        {
            final ViewGroup.LayoutParams layoutParams=drawerList.getLayoutParams();
            // Multiplying before dividing keeps integer precision. A 1001 px wide screen gives
            // 1001*2/3 = 667 px, whereas 1001/3*2 would give 666.
            layoutParams.width = DisplayUtils.getScreenWidth(this)
                * 2 / 3;
            drawerList.setLayoutParams(layoutParams);
        }

        if (savedInstanceState == null) {
            // Only a fresh start opens the start tab's content and highlights its drawer row.
            // After recreation the restored fragments stay as they were.
            loadConfiguration(new Handler(
                new CachedObjectLoader.ObjectMessageHandler<AppConfig>()
                {
                    @Override
                    public void onResult(final AppConfig config)
                    {
                        if (config != null)
                        {
                            openConfigContent(config);
                            setDrawerConfig(config);
                            selectListItem(findEntryById(config,
                                config.startTabId));
                        }
                    }
                }));
        }

        // Runs on every onCreate, including recreation, so the token may be fetched and sent more
        // than once.
        registerPushToken();
    }

    private void registerPushToken()
    {
        // Fetches the push token asynchronously. When it succeeds, the token is stored locally and
        // in the former-token store, and it is sent to the server once the configuration is
        // available.
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(
                new OnCompleteListener<InstanceIdResult>()
                {
                    @Override
                    public void onComplete(final Task<InstanceIdResult> task)
                    {
                        if (task.isSuccessful())
                        {
                            final String token = task.getResult().getToken();

                            FcmMessagingService.setToken(token);
                            FormerDeviceTokenStore.addDeviceToken(MainActivity.this, token);

                            configLoader.requestLoad(
                                MainActivity.this,
                                new Handler(
                                    new CachedObjectLoader.NonNullObjectHandler<AppConfig>()
                                    {
                                        @Override
                                        public void onResult(final AppConfig config)
                                        {
                                            // The send runs on its own new thread so that server
                                            // communication does not block the thread delivering
                                            // the configuration callback.
                                            new Thread(
                                                new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        FcmMessagingService
                                                            .sendTokenToServer(MainActivity.this, config);
                                                    }
                                                })
                                                .start();
                                        }
                                    }));
                        }
                        else
                        {
                            Log.w(
                                TAG, "FirebaseInstanceId.getInstance().getInstanceId() failed",
                                task.getException());
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back clears the drawer highlight but still goes to the default handling, so the
        // activity's normal Back behaviour, such as popping the fragment back stack, is kept.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearListChoices();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as in restartActivity, see the new intent's
        // data. pendingIntent makes the next onResume open it.
        setIntent(intent);
        pendingIntent = intent;
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Handles each permission in the request separately, pairing permissions[i] with
        // grantResults[i]. An empty result array, which the platform sends when a request is
        // interrupted, does nothing.
        for (int i = 0; i < grantResults.length; i++)
        {
            PermissionDialogs.handlePermissionResult(this, this,
                requestCode, permissions[i], grantResults[i]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();

        if (pendingIntent != null)
        {
            Uri uri = pendingIntent.getData();
            final String action = pendingIntent.getAction();
            // Cleared before handling so that a failure or a later resume cannot process the same
            // intent twice.
            pendingIntent = null;
            if (uri != null)
            {
                if (Objects.equals(action, Intent.ACTION_VIEW))
                {
                    final String override = PreferenceUtils.getConfigValue(this,
                        "com.jallator.android.moapp2.APP_LINKS_HOST_OVERRIDE");
                    // When a host override is configured, only the authority of an incoming view
                    // link is replaced. Scheme, path, query and fragment stay encoded as received,
                    // so a link to one host opens the same path on the override host.
                    if (!TextUtils.isEmpty(override))
                    {
                        uri = new Uri.Builder()
                            .scheme(uri.getScheme())
                            .encodedAuthority(override)
                            .encodedPath(uri.getEncodedPath())
                            .encodedQuery(uri.getEncodedQuery())
                            .encodedFragment(uri.getEncodedFragment())
                            .build();
                    }
                }
                // URIs from intents with another action are opened unchanged; only ACTION_VIEW
                // links get the host override.
                openRedirect(uri);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        locationProvider.saveState(outState);
        urlActionHandler.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The loader must be started before loadConfiguration, and onStop stops it again.
        configLoader.start();
        loadConfiguration(new Handler(
            new CachedObjectLoader.ObjectMessageHandler<AppConfig>()
            {
                @Override
                public void onResult(final AppConfig config)
                {
                    if (config != null)
                    {

                        // With no logo URL the text title is used straight away. Otherwise the
                        // title waits for the bitmap loader, which may report null, and then
                        // updateToolbar falls back to the text title as well.
                        final URL url = config.getLogoUrl(MainActivity.this);
                        if (url == null)
                        {
                            // keine Quelle für das Logo
                            updateToolbar(config, null);
                        }
                        else
                        {
                            final BitmapLoader loader = new BitmapLoader(url, AppCacheFiles.getLogoFile(MainActivity.this));
                            loader.load(
                                MainActivity.this, config, new Handler(
                                    new CachedObjectLoader.ObjectMessageHandler<Bitmap>()
                                    {
                                        @Override
                                        public void onResult(final Bitmap bitmap)
                                        {
                                            updateToolbar(config, bitmap);
                                        }
                                    }));
                        }

                        // Rebuilds the drawer on every start so changes in the configuration
                        // appear after returning to the activity, while setDrawerConfig keeps the
                        // current selection.
                        setDrawerConfig(config);
                        if (getSupportActionBar() != null)
                        {
                            getSupportActionBar().show();
                        }
                    }
                }
            }));
        locationProvider.connect();
        // urlActionHandler gets this activity as context, upload host and location provider.
        urlActionHandler.bind(this, this, this);
    }

    @Override
    protected void onStop() {
        // Releases in the reverse order of onStart: the URL handler is unbound first, then
        // location, then the loader.
        urlActionHandler.detach();
        locationProvider.onStop();
        configLoader.stop();
        super.onStop();
    }

    @Override
    public void applyWebViewAction(final WebViewActions.WebViewAction action)
    {
        // Forwards the action only when the visible fragment supports web view actions. Any other
        // fragment, or none, ignores it.
        final Fragment fragment = currentFragment();
        if (fragment instanceof WebViewActions)
        {
            ((WebViewActions)fragment)
                .performAction(action);
        }
    }

    /**
     * Reagiert auf den Status des Konfigurationsdownloads: zeigt das
     * Splash-Bild, startet bei einer neueren Konfiguration neu und meldet
     * einen Fehler, wenn keine Konfiguration vorhanden ist.
     */
    private class StartupCallbacks extends CachedObjectLoader.DownloadStatusHandler
    {
        /**
         * Hides the toolbar and drawer and shows the splash layout while a configuration download
         * runs.
         */
        @Override
        public void onDownloadStarted()
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().hide();
            }
            findViewById(R.id.drawer_layout).setVisibility(View.GONE);
            findViewById(R.id.splash_image_layout).setVisibility(View.VISIBLE);
        }

        @Override
        public void onDownloadSucceededOrFailed()
        {
            // Splash-Bild nach 500 ms ausblenden
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getSupportActionBar() != null)
                    {
                        getSupportActionBar().show();
                    }
                    findViewById(R.id.drawer_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.splash_image_layout).setVisibility(View.GONE);
                }
            }, 500);
        }

        @Override
        public void onDownloadedNewerObject()
        {
            // Restarts without purging the new configuration but with the cached files cleared, so
            // content derived from the old configuration, such as the logo, is reloaded.
            restartActivity(false, true);
        }

        @Override
        public void onNoObjectAvailable()
        {
            // With no configuration stored or downloaded, the app cannot build any screen, so the
            // only option is OK, which closes the activity.
            final AlertDialog.Builder builder
                = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Fehler")
                .setMessage("Für den ersten Start der App wird eine Internetverbindung benötigt.");
            DialogInterface.OnClickListener listener
                = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialogInterface,
                                    final int i)
                {
                    MainActivity.this.finish();
                }
            };
            builder.setPositiveButton("OK", listener);
            builder.show();
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {
            // The configuration is requested before reacting so the click is handled only once a
            // configuration exists.
            loadConfiguration(new Handler(
                new CachedObjectLoader.NonNullObjectHandler<AppConfig>()
                {
                    @Override
                    public void onResult(final AppConfig config)
                    {
                        // Each row's tag must be a DrawerAdapter.ItemViewHolder, because the tab
                        // is read from it.
                        final DrawerAdapter.ItemViewHolder holder
                            = (DrawerAdapter.ItemViewHolder)view.getTag();
                        final NavTab entry = holder.getTab();
                        final Fragment fragment=currentFragment();
                        if (fragment instanceof WebViewActions)
                        {
                            final WebViewActions web=(WebViewActions)fragment;
                            // Compares the tab's "url" query parameter, not its action URI, with
                            // the page the web fragment shows. An empty or missing parameter
                            // becomes null and matches only a fragment whose URI is also null.
                            final String fragmentUrl=entry.action.queryParams.get("url");
                            final Uri fragmentUri;
                            if (!TextUtils.isEmpty(fragmentUrl))
                            {
                                fragmentUri=Uri.parse(fragmentUrl);
                            }
                            else
                            {
                                fragmentUri=null;
                            }
                            final boolean sameUri=Objects.equals(fragmentUri, web.getUri());
                            // Same page with refresh set reloads it. Same page without refresh
                            // does nothing. A different page is opened through the tab's action
                            // URI.
                            if (sameUri && entry.refresh)
                            {
                                web.performAction(WebViewActions.WebViewAction.TabReload);
                            }
                            else if (!sameUri)
                            {
                                openRedirect(entry.action.uri);
                            }
                        }
                        else if (fragment instanceof MapFragment)
                        {
                            // A map fragment always hands the tab over, since it shows no page to
                            // compare with. Other fragment types, or none, only close the drawer.
                            openRedirect(entry.action.uri);
                        }
                        drawerLayout.closeDrawer(Gravity.END);
                    }
                }));
        }
    }

    /**
     * Öffnet die URI über den Handler, sobald die Konfiguration geladen ist.
     */
    @Override
    public void openRedirect(final Uri uri) {
        loadConfiguration(new Handler(
            new CachedObjectLoader.NonNullObjectHandler<AppConfig>()
            {
                @Override
                public void onResult(final AppConfig config)
                {
                    if (config != null)
                    {
                        try
                        {
                            // Failures from the handler are only logged, so the current screen
                            // stays unchanged without feedback.
                            urlActionHandler.handleUri(MainActivity.this, config,
                                uri);
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }));
    }

    /**
     * Shows the logo bitmap, or, when bitmap is null, the display name tinted with the head button
     * colour. The shown view is the one that gets the header click action.
     */
    private void updateToolbar(final AppConfig config, final Bitmap bitmap)
    {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            final ImageButton imageButton
                = (ImageButton)findViewById(R.id.toolbar_image_button);
            View view = imageButton;
            final TextView toolbarTitle
                = (TextView)findViewById(R.id.toolbar_title);
            if (bitmap == null)
            {
                imageButton.setVisibility(View.GONE);
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarTitle.setTextColor(config.colorHeadButtons);
                toolbarTitle.setText(AppSettings.getDisplayName(this, config));
                view = toolbarTitle;
            }
            else
            {
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setImageDrawable(new BitmapDrawable(getResources(),
                    bitmap));
                toolbarTitle.setVisibility(View.GONE);
            }
            // Colours are only applied when the configuration defines them, so the layout's
            // defaults remain otherwise.
            if (config.hasHeadColor())
            {
                actionBar.setBackgroundDrawable(new ColorDrawable(config.colorHead));
            }
            if (config.hasHeadButtonColor())
            {
                drawerToggleButton.getDrawable()
                    .setTint(config.colorHeadButtons);
            }
            if (config.hasUriAction())
            {
                view.setEnabled(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Pops the whole fragment back stack inclusively, returning to the first
                        // fragment added by showFragment before the header action runs.
                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        clearListChoices();
                        // If the header URI equals the start tab's URI, the current page receives
                        // TitleViewAction instead of a new page being opened. In both cases the
                        // drawer row for the header URI is highlighted, if one exists.
                        if (config.uriActionHeader.equals(findCurrentUri(config)))
                        {
                            applyWebViewAction(WebViewActions.WebViewAction.TitleViewAction);
                        }
                        else
                        {
                            openRedirect(config.uriActionHeader);
                        }
                        selectListItem(findEntryByUri(config,
                            config.uriActionHeader));
                    }
                });
            }
            else
            {
                // Without a header action, the view is disabled and its listener removed, so an
                // earlier configuration's action cannot stay active.
                view.setEnabled(false);
                view.setOnClickListener(null);
            }
        }

    }

    @Override
    public void showProgress(final int progress)
    {
        progressBar.setVisibility(View.VISIBLE);
        // A progress of 0 or less means an unknown amount, so the bar spins. For example, 40
        // switches it to determinate mode and fills it to 40.
        if (progress > 0)
        {
            showDeterminateProgress();
            progressBar.setProgress(progress);
        }
        else
        {
            showIndeterminateProgress();
        }
    }

    @Override
    public void showLoadingDialog()
    {
        // Each call creates a new dialog and replaces the reference, so a dialog still shown from
        // an earlier call can no longer be hidden here.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Bitte warten...");
        progressDialog.show();
    }

    @Override
    public void hideProgress()
    {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void requestAccessFineLocationPermission()
    {
        PermissionDialogs.requestAccessFineLocationPermission(this);
    }

    @Override
    public void requestAccessWriteExternalStorage()
    {
        PermissionDialogs.requestAccessWriteExternalStorage(this);
    }

    @Override
    public void loadConfiguration(final Handler callback)
    {
        configLoader.requestLoad(this, callback);
    }

    /**
     * Setzt den Adapter der Navigationsliste neu und behält die bisherige
     * Auswahl bei.
     */
    @Override
    public void setDrawerConfig(final AppConfig config) {
        // Reads the checked row's item before replacing the adapter, then checks the same item in
        // the new list by value via positionOf. If the item no longer exists, no row is checked.
        final int checkedPosition=drawerList.getCheckedItemPosition();
        Object currentItem=null;
        if (drawerList.getAdapter()!=null)
        {
            currentItem=drawerList.getAdapter().getItem(checkedPosition);
        }
        drawerList.setAdapter(new DrawerAdapter(this, config));
        selectListItem(currentItem);
    }

    @Override
    public void requestLocationUpdates()
    {
        locationProvider.requestLocationUpdates();
    }

    @Override
    public void requestWriteCalendarPermission()
    {
        PermissionDialogs.requestWriteCalendarPermission(this);
    }

    @Override
    public void requestAccessReadExternalStorage()
    {
        PermissionDialogs.requestAccessReadExternalStorage(this);
    }

    @Override
    public void requestWriteContactsPermission()
    {
        PermissionDialogs.requestWriteContactsPermission(this);
    }

    @Override
    public void restartActivity(final boolean reloadConfig,
                                final boolean reloadCachedFiles)
    {
        // The new instance keeps the current data URI, so the same link is opened again after
        // restart. The two extras control purging in the new onCreate.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setData(getIntent().getData());
        intent.putExtra(RELOAD_CONFIG_EXTRA, reloadConfig);
        intent.putExtra(RELOAD_CACHED_FILES_EXTRA, reloadCachedFiles);
        // finish comes before startActivity, so this instance closes and a fresh one with a clean
        // fragment stack takes over.
        finish();
        startActivity(intent);
    }

    @Override
    public void hideLoadingDialog()
    {
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    @Override
    public void showIndeterminateProgress()
    {
        progressBar.setIndeterminate(true);
    }

    public void showDeterminateProgress()
    {
        progressBar.setIndeterminate(false);
    }

    private void hideKeyboard()
    {
        final InputMethodManager inputMethodManager
            = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // Only hides the keyboard when a view has focus, because the window token is taken from
        // that view.
        final View view = getCurrentFocus();
        if (view != null)
        {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void openConfigContent(final AppConfig config)
    {
        try
        {
            // Nothing is opened when the start tab id matches no tab, so the container stays
            // empty.
            final Uri uri=findCurrentUri(config);
            if (uri != null)
            {
                urlActionHandler.handleUri(this, config, uri);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void showFragment(final Fragment fragment)
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction tx
            = fragmentManager.beginTransaction();
        final Fragment current = currentFragment();
        // The first fragment is added without a back stack entry, so Back from it leaves the
        // activity. Each later fragment replaces the current one with slide animations and is
        // pushed on the back stack so Back slides the previous one in again.
        if (current == null)
        {
            tx.add(R.id.container, fragment);
        }
        else
        {
            tx.setCustomAnimations(R.animator.moapp_slide_in_from_right,
                R.animator.moapp_slide_out_to_left,
                R.animator.moapp_slide_in_from_left,
                R.animator.moapp_slide_out_to_right);
            tx.replace(R.id.container, fragment);
            tx.addToBackStack(null);
        }
        tx.commit();
        // Hides the keyboard after each change, so input opened on the old fragment does not stay
        // over the new one.
        hideKeyboard();
    }

    public Fragment currentFragment()
    {
        // The visible content is whatever fragment currently sits in the container view. Null
        // means nothing has been shown yet.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void selectListItem(final Object item)
    {
        if (drawerList != null && drawerList.getAdapter() != null
            && item != null)
        {
            final int pos
                = ((DrawerAdapter)drawerList.getAdapter())
                .positionOf(item);
            // A negative position means the adapter does not hold the item, and the current check
            // state is left unchanged.
            if (pos >= 0)
            {
                drawerList.setItemChecked(pos, true);
            }
        }
    }

    @Override
    public void requestLastLocation(final Context context,
                                    final Handler handler)
    {
        locationProvider.requestLastLocation(context, handler);
    }

    @Override
    public void openExternal(final Uri uri)
    {
        final String title = "Öffnen in";
        // Wraps a view intent in a chooser titled for the user. When no app can handle the URI,
        // only an error is logged and nothing opens.
        final Intent intent = Intent.createChooser(
            new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())), title);
        if (getPackageManager() != null
            && intent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(intent);
        }
        else
        {
            Log.e(TAG, "Unhandled URI " + uri);
        }
    }

    @Override
    public void openInWebView(final Uri uri)
    {
        final Intent intent
            = new Intent(this, StandaloneWebViewActivity.class);
        // The URI is passed to a separate web view activity, leaving this activity's fragment
        // stack unchanged.
        intent.putExtra(StandaloneWebViewActivity.EXTRA_URI, uri);
        startActivity(intent);
    }
}
