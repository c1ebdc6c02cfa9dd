/*
 * Reads display properties from the window manager's default display: density metrics, width in
 * pixels, and the diagonal in inches that decides whether the device counts as a tablet.
 */
package org.jallator.android.moapp2.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {
    public static Display getDefaultDisplay(Context context) {
        @SuppressWarnings("deprecation")
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return windowManager.getDefaultDisplay();
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        Display display = getDefaultDisplay(context);
        // A fresh DisplayMetrics is filled on each call, so callers may keep or modify it.
        DisplayMetrics rv = new DisplayMetrics();
        display.getMetrics(rv);
        return rv;
    }

    public static int getScreenWidth(Context context) {
        Display display = getDefaultDisplay(context);

        Point dimension = new Point();
        display.getSize(dimension);
        // Width in pixels, not density-independent units.
        return dimension.x;
    }

    public static double getDiagonalInches(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager service = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = service.getDefaultDisplay();
        display.getMetrics(metrics);

        // diagonal in pixels divided by the horizontal density
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // E.g. 1080x1920 at an xdpi of 440: sqrt(1166400 + 3686400) is about 2203 pixels, and 2203
        // / 440 is about 5.0 inches.
        return Math.sqrt(widthPixels * widthPixels + heightPixels * heightPixels) / metrics.xdpi;
    }

    public static boolean isTablet(Context context) {
        // Strictly above 6 inches, so the 5.0-inch example above returns false.
        return getDiagonalInches(context) > 6;
    }
}
