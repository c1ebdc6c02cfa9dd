/*
 * Keeps string settings in a private SharedPreferences file named after the class. initDefaults
 * copies four config values into it on first use, and other code reads and writes single keys
 * through getSetting and putSetting. getRequiredSetting adds a check that fails on a missing
 * value. Version data and the app name are passed on from PreferenceUtils.
 */
package org.jallator.android.moapp2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.jallator.android.moapp2.config.AppConfig;

public class AppSettings {
  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(AppSettings.class.getSimpleName(), Context.MODE_PRIVATE);
  }

  @SuppressLint("CommitPrefEdits")
  public static void initDefaults(Context context) {
    SharedPreferences prefs = getPreferences(context);
    // Seeding runs only while the store has no entries at all, so values written later by
    // putSetting are never overwritten by the config defaults.
    if (prefs.getAll().size() == 0) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(
          "com.jallator.android.moapp2.SERVICE_ID",
          PreferenceUtils.getConfigValue(context, "com.jallator.android.moapp2.SERVICE_ID"));
      editor.putString(
          "com.jallator.android.moapp2.TABSETTINGS_URL",
          PreferenceUtils.getConfigValue(context, "com.jallator.android.moapp2.TABSETTINGS_URL"));
      editor.putString(
          "com.jallator.android.moapp2.TOKEN_URL",
          PreferenceUtils.getConfigValue(context, "com.jallator.android.moapp2.TOKEN_URL"));
      editor.putString(
          "com.jallator.android.moapp2.PROJECT_NUMBER",
          PreferenceUtils.getConfigValue(context, "com.jallator.android.moapp2.PROJECT_NUMBER"));
      // commit writes to storage synchronously before returning, so a read that follows sees the
      // seeded values.
      editor.commit();
    }
  }

  public static String getBuildVersion(Context context) {
    return PreferenceUtils.getConfigValue(context, "com.jallator.android.moapp2.BUILD_VERSION");
  }

  public static String getDisplayName(Context context, AppConfig appConfig) {
    // A non-empty product name from the app config wins; otherwise the app name from
    // PreferenceUtils is used.
    if (appConfig != null && !TextUtils.isEmpty(appConfig.productName)) {
      return appConfig.productName;
    } else {
      return PreferenceUtils.getAppName(context);
    }
  }

  public static int getVersionCode(Context context) {
    return PreferenceUtils.getVersionCode(context);
  }

  public static String getVersionName(Context context) {
    return PreferenceUtils.getVersionName(context);
  }

  public static String getSetting(Context context, String key) {
    // Gives null when the key was never stored.
    return getPreferences(context).getString(key, null);
  }

  @SuppressLint("CommitPrefEdits")
  public static void putSetting(Context context, String key, String value) {
    SharedPreferences prefs = getPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, value);
    editor.commit();
  }

  public static String getRequiredSetting(Context context, String key) {
    String result = getSetting(context, key);
    // An empty string counts as missing, just like an absent key, and both throw.
    if (TextUtils.isEmpty(result)) {
      throw new RuntimeException("Setting with key '" + key + "' could not be found");
    } else {
      return result;
    }
  }
}
