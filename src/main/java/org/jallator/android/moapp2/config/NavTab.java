/*
 * Describes one navigation tab parsed from JSON: id, action URI, label, refresh flag and two
 * density-specific image URLs. getImageUrl picks the URL for the current screen, and
 * getCachedImageFile maps it to a file in the tab image cache. mergeWith combines a configured tab
 * with an override.
 */
package org.jallator.android.moapp2.config;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.URL;

import org.jallator.android.moapp2.util.ActionUri;
import org.jallator.android.moapp2.util.AppCacheFiles;
import org.jallator.android.moapp2.util.CacheFileNames;
import org.jallator.android.moapp2.util.DisplayUtils;
import org.jallator.android.moapp2.util.JsonFileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NavTab {
    public final String id;
    public final ActionUri action;
    public final String name;
    public final boolean refresh;
    private final URL smallImageUrl;
    private final URL bigImageUrl;

    private NavTab(String id, ActionUri action, String name, boolean refresh, URL smallImageUrl, URL bigImageUrl) {
        super();
        this.id = id;
        this.action = action;
        this.name = name;
        this.refresh = refresh;
        this.smallImageUrl = smallImageUrl;
        this.bigImageUrl = bigImageUrl;
    }

    public NavTab(JSONObject json) throws JSONException {
        // id, action, name and refresh are required and throw JSONException when absent; refresh
        // is true only for the integer 1, e.g. 2 gives false.
        this(json.getString("id"),
                new ActionUri(
                        Uri.parse(json.getString("action"))),
                json.getString("name"),
                json.getInt("refresh") == 1,
                JsonFileUtils.getUrlOrNull(json, "url_img_small"),
                JsonFileUtils.getUrlOrNull(json, "url_img_big")
        );

    }

    public URL getImageUrl(Context context) {
        DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(context);
        int dpi = displayMetrics.densityDpi;

        // Screens at or below 160 dpi get the small image and denser ones the big image, e.g. 320
        // dpi uses bigImageUrl.
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return smallImageUrl;
        } else {
            return bigImageUrl;
        }
    }

    public File getCachedImageFile(Context context) {
        URL imageUrl = getImageUrl(context);
        // Null when the chosen density has no image URL; otherwise the file is named from the URL
        // string inside the tab image directory.
        if (imageUrl == null) {
            return null;
        } else {
            String fileName = CacheFileNames.getFileName(imageUrl.toString());
            return new File(AppCacheFiles.getTabImagesDir(context), fileName);
        }
    }

    /**
     * Keeps id, action and refresh from this tab and takes the name and both image URLs from the
     * override, including null ones.
     */
    public NavTab mergeWith(NavTab overriding) {
        return new NavTab(this.id, this.action, overriding.name, this.refresh, overriding.smallImageUrl, overriding.bigImageUrl);
    }
}
