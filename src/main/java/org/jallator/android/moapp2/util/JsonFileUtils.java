/*
 * Static helpers that read typed values from JSONObjects and store JSON in files as UTF-8 text.
 * Values are read with optString, so a missing key reads as an empty string. Each helper then maps
 * that case to its own result: an exception, null or a default.
 */
package org.jallator.android.moapp2.util;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.io.IOUtils;

public class JsonFileUtils {
    /**
     * A missing or empty property makes new URL throw MalformedURLException.
     */
    public static URL getUrl(JSONObject object, String property) throws MalformedURLException {
        return new URL(object.optString(property));
    }

    /**
     * @param defaultColor Must be 32 bit value
     */
    public static int getColor(JSONObject serverConfOrTab, String colorKey, int defaultColor) {
        // Accepts 6 hex digits (RRGGBB) or 8 digits in RRGGBBAA order. The 8-digit form is rotated
        // to the AARRGGBB that Color.parseColor expects, so "FF000080" becomes "#80FF0000". A
        // leading # counts toward the length, so "#FF0000" (7 characters) returns the default.
        try {
            String color = serverConfOrTab.optString(colorKey);
            if (TextUtils.isEmpty(color) || (color.length() != 6 && color.length() != 8)) {
                return defaultColor;
            } else {
                if (color.length() == 8) {
                    // Color is 8 digits long.
                    // Move the last 2 digits for alpha to the start of the string.
                    color = color.substring(color.length() - 2, color.length())
                            + color.substring(0, color.length() - 2);
                }
                return Color.parseColor(color.startsWith("#") ? color : "#" + color);
            }
        } catch (IllegalArgumentException ignored) {
            // Invalid hex digits make parseColor throw, which also returns the default.
            return  defaultColor;
        }
    }

    /**
     * Unvalidated uri, also works (and doesn't crash) if it's not a valid URI.
     */
    public static Uri getUri(JSONObject jsonObject, String key) {
        try {
            return Uri.parse(jsonObject.optString(key));
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Works like getUrl, but a missing or malformed value gives null instead of an exception.
     */
    public static URL getUrlOrNull(JSONObject jsonObject, String urlKey) {
        URL url;
        try {
            url = new URL(jsonObject.optString(urlKey));
        } catch (MalformedURLException e) {
            url = null;
        }
        return url;
    }

    public static JSONObject readJson(File file) throws IOException, JSONException {
        InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "utf-8");
        try {
            return new JSONObject(IOUtils.toString(reader));
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    public static void writeJson(JSONObject jsonObject, File file) throws IOException {
        // FileOutputStream truncates an existing file, so the JSON replaces its whole content.
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
        try {
            IOUtils.write(jsonObject.toString(), writer);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }
}
