/*
 * Defines what a screen hosting web content must provide: progress and loading-dialog feedback,
 * permission requests, navigation to external apps, the web view, fragments and activities, and
 * access to system services. ImageUploadHelper calls the loading dialog, cache directory, package
 * manager, startActivityForResult, the read-storage request and openRedirect.
 */
package org.jallator.android.moapp2.mainactivity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.io.File;

import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.webview.WebViewActions;

public interface UploadHost {

  void showProgress(int progress);

  void showLoadingDialog();

  void requestAccessFineLocationPermission();

  void requestAccessWriteExternalStorage();

  void applyWebViewAction(WebViewActions.WebViewAction action);

  void requestWriteContactsPermission();

  File getExternalCacheDir();

  PackageManager getPackageManager();

  Object getSystemService(String name);

  void restartActivity(boolean reloadConfig, boolean reloadCachedFiles);

  void requestWriteCalendarPermission();

  void hideProgress();

  void openExternal(Uri uri);

  void startActivity(Intent intent);

  void openInWebView(Uri uri);

  void startActivityForResult(Intent intent, int requestCode);

  void requestAccessReadExternalStorage();

  void hideLoadingDialog();

  /**
   * Called after an upload succeeds, with the redirect URI given to openImageChooser.
   */
  void openRedirect(Uri redirectUri);

  void setDrawerConfig(AppConfig config);

  void showIndeterminateProgress();

  void requestLocationUpdates();

  void showFragment(Fragment fragment);
}
