package org.jallator.android.moapp2.mainactivity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.io.File;

import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.webview.WebViewActions;

/**
 * Callbacks the image upload and drawer code use from their host; it supplies UI feedback,
 * navigation, and access to Context services.
 */
public interface UploadHost {

  void showStatusMessage(int resourceId);

  void showUploadProgress();

  void clearStatus();

  void showRetryPrompt();

  void showWebError(WebViewActions.WebViewAction action);

  void reloadPage();

  /**
   * It gives the directory where the camera's temporary output file is created.
   */
  File getExternalCacheDir();

  PackageManager getPackageManager();

  Object getSystemService(String name);

  void setNavigationEnabled(boolean enabled, boolean gestureEnabled);

  void showLoading();

  void showSettings();

  void openUri(Uri uri);

  void startActivity(Intent chooserIntent);

  void openFileUri(Uri outputFileUri);

  /**
   * The request code given here comes back to ImageUploadHelper.onActivityResult, which only
   * handles 1000.
   */
  void startActivityForResult(Intent chooserIntent, int requestCode);

  void showPermissionDenied();

  void hideUploadProgress();

  void openRedirect(Uri redirectUri);

  void setDrawerConfig(AppConfig config);

  void closeWebView();

  void refreshDrawer();

  void showFragment(Fragment fragment);
}
