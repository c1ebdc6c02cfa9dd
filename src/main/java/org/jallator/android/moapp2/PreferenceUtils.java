package org.jallator.android.moapp2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the values that the build puts into the manifest: the application's meta-data, its label
 * and the package's version.
 */
public class PreferenceUtils {
  /**
   * Gives the meta-data value of that name as a string, or null when it is absent.
   */
  public static String getConfigValue(Context context, String key) {
    try {
      ApplicationInfo info = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle metaData = info.metaData;
      // A manifest without any meta-data leaves metaData null, which counts as absent. Non-string
      // values come back through toString, so an integer 8765 gives "8765".
      Object value = metaData != null ? metaData.get(key) : null;
      return value != null ? value.toString() : null;
    } catch (PackageManager.NameNotFoundException e) {
      // Our own package should always be found; if it is not, the value counts as absent.
      return null;
    }
  }

  /**
   * The label as the package manager resolves it, so a label given as a string resource comes back
   * as its text.
   */
  public static String getAppName(Context context) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  public static int getVersionCode(Context context) {
    PackageInfo info = getPackageInfo(context);
    // 0 stands for a package that cannot be found.
    return info != null ? info.versionCode : 0;
  }

  public static String getVersionName(Context context) {
    PackageInfo info = getPackageInfo(context);
    return info != null ? info.versionName : null;
  }

  private static PackageInfo getPackageInfo(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
