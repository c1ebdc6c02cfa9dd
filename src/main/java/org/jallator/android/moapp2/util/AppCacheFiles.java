/*
 * Builds fixed paths under the app's private files directory for cached downloads (logo, tab, map
 * info window, POI and map images, plus GPX data) and deletes the cached ones. Each getter only
 * constructs a new File, without creating or checking anything on disk.
 */
package org.jallator.android.moapp2.util;

import android.content.Context;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class AppCacheFiles {
    /**
     * Deletes the logo file and four image directories recursively. deleteQuietly ignores entries
     * that do not exist and swallows failures. The gpx directory is left in place.
     */
    public static void clearAppCaches(Context context) {
        FileUtils.deleteQuietly(getLogoFile(context));
        FileUtils.deleteQuietly(getTabImagesDir(context));
        FileUtils.deleteQuietly(getMapInfoWindowImagesDir(context));
        FileUtils.deleteQuietly(getPoiImagesDir(context));
        FileUtils.deleteQuietly(getMapImagesDir(context));
    }

    public static File getGpxDir(Context context) {
        return new File(context.getFilesDir(), "gpx");
    }

    public static File getLogoFile(Context context) {
        return new File(context.getFilesDir(), "logo.png");
    }

    public static File getMapImagesDir(Context context) {
        return new File(context.getFilesDir(), "map_images");
    }

    public static File getPoiImagesDir(Context context) {
        return new File(context.getFilesDir(), "poi_images");
    }

    public static File getMapInfoWindowImagesDir(Context context) {
        return new File(context.getFilesDir(), "map_info_window_images");
    }

    public static File getTabImagesDir(Context context) {
        return new File(context.getFilesDir(), "tab_images");
    }
}
