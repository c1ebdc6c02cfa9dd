/*
 * Parses the downloaded configuration JSON into display settings, logo URLs and navigation
 * sections. It also keeps a second, merged view of those sections in which tabs can be overridden
 * at runtime. The constructor reads every key and parses the nav sections, then merges them with
 * an empty override set, so activeNavSections is usable before setOverridingTabs is ever called.
 * setOverridingTabs rebuilds activeNavSections from the untouched navSections, so repeated calls
 * never stack overrides on each other. isValid and isChangedSince compare lastChange with another
 * config or stamp.
 */
package org.jallator.android.moapp2.config;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jallator.android.moapp2.util.CachedObjectLoader;
import org.jallator.android.moapp2.util.DisplayUtils;
import org.jallator.android.moapp2.util.JsonFileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig implements CachedObjectLoader.ObjectValidator<AppConfig> {
    /**
     * Seconds, derived from the minutes given in config_reloadtime.
     */
    public final int reloadIntervalSeconds;
    public final long lastChange;
    public final int colorHead;
    public final int colorHeadButtons;
    public final int colorMenuBackground;
    public final int colorMenuSelectionBackground;
    public final int colorMenuText;
    public final int colorMenuSelectionText;
    public final Typeface menuTypeface;
    public final int menuTextSize;
    private final URL logoSmallUrl;
    private final URL logoBigUrl;
    private final URL logo3xUrl;
    /**
     * Unmodifiable parsed sections; the base that every merge starts from and that is never
     * altered by overrides.
     */
    private final List<NavSection> navSections;
    /**
     * Public and reassigned by setOverridingTabs; activeNavSections is the merged list to display.
     */
    public Iterable<NavTab> overridingTabs;
    public List<NavSection> activeNavSections;
    public final List<String> presenceCheckApps;
    public final String productName;
    public final List<Pattern> httpHeaderWhitelist;
    public final String startTabId;
    public final Uri uriActionHeader;

    public AppConfig(JSONObject json) throws JSONException {
		// config_reloadtime is in minutes, e.g. 15 becomes 900 seconds; a missing key throws
		// JSONException and aborts construction.
		reloadIntervalSeconds = json.getInt("config_reloadtime") * 60;
		// An int in the JSON, widened to long.
		lastChange = json.getInt("lastchange");

		// unused
		json.getInt("images_lastchange");

		// Head colors pass 0 as the fallback argument, and hasHeadColor and hasHeadButtonColor
		// treat 0 as not configured, so a configured 0 also reads as unset.
		colorHead = JsonFileUtils.getColor(json, "color_head", 0);
		colorHeadButtons = JsonFileUtils.getColor(json, "color_head_buttons", 0);
		colorMenuBackground = JsonFileUtils.getColor(json, "color_menu_bg", Color.parseColor("#dddddd"));
		colorMenuSelectionBackground = JsonFileUtils.getColor(json, "color_menu_selection_background", Color.parseColor("#0000ff"));
		colorMenuText = JsonFileUtils.getColor(json, "color_menu_text", Color.BLACK);
		colorMenuSelectionText = JsonFileUtils.getColor(json, "color_menu_selection_text", Color.WHITE);

		// unused
		JsonFileUtils.getColor(json, "color_menu_separator", Color.BLACK);

		String menuFontName = json.optString("font_name_menu");
		// An absent or empty font_name_menu leaves menuTypeface null.
		this.menuTypeface = !TextUtils.isEmpty(menuFontName) ? Typeface.create(menuFontName, Typeface.NORMAL) : null;

		String menuTextSize = json.optString("font_size_menu");
		// font_size_menu is read as a string; empty or absent gives 0, and a non-numeric value
		// throws NumberFormatException.
		this.menuTextSize = !TextUtils.isEmpty(menuTextSize) ? Integer.parseInt(menuTextSize) : 0;

		logoSmallUrl = JsonFileUtils.getUrlOrNull(json, "logo_small");
		logoBigUrl = JsonFileUtils.getUrlOrNull(json, "logo_big");
		logo3xUrl = JsonFileUtils.getUrlOrNull(json, "logo_3x");

		// Order matters: navSections must exist before the merge, and overridingTabs starts empty,
		// so activeNavSections first holds plain copies.
		navSections = parseNavSections(json);
		overridingTabs = Collections.emptySet();
		activeNavSections = mergeOverridingTabs(navSections, overridingTabs);

		presenceCheckApps = readPresenceApps(json);

		productName = json.optString("product_name");
		// A missing array yields an empty list.
		httpHeaderWhitelist = compileWhitelist(json.optJSONArray("http_header_transmission_whitelist"));

		startTabId = json.optString("starttab_id");

		uriActionHeader = JsonFileUtils.getUri(json, "uri_action_header");
    }

    /**
     * Builds new NavSection objects instead of changing the originals, so navSections stays the
     * base for later merges. Each tab is looked up by id; a match is replaced by
     * tab.mergeWith(override), and other tabs pass through unchanged. Lookup is linear, so cost
     * grows with tabs times overrides.
     */
    private List<NavSection> mergeOverridingTabs(List<NavSection> navSections, Iterable<NavTab> overridingTabs) {
		List<NavSection> mergedNavSections = new ArrayList<>();

		for (NavSection section : navSections) {
            List<NavTab> tabs = new ArrayList<>();
            for (NavTab tab : section.getItems()) {
                NavTab newTab = tab;
                NavTab overridingTab = findTabById(tab.id, overridingTabs);
                if (overridingTab != null) {
                    newTab = tab.mergeWith(overridingTab);
                }
                tabs.add(newTab);
            }

            NavSection newSection = new NavSection(section.getName(), tabs);
            mergedNavSections.add(newSection);
        }

		return mergedNavSections;
	}

    /**
     * Returns the first override whose id matches, so later duplicates are ignored; null when none
     * match.
     */
    private static NavTab findTabById(String id, Iterable<NavTab> overridingTabs) {
    	for (NavTab tab : overridingTabs) {
    		if (tab.id.contentEquals(id)) return tab;
		}
		return null;
	}

    /**
     * Shared location of the cached config, used by load and by ConfigLoader's download, read and
     * delete.
     */
    static File configFile(Context context) {
    	return new File(context.getFilesDir(), "config.json");
    }

    /**
     * Propagates any IOException or JSONException from reading or parsing; no fallback values are
     * supplied.
     */
    public static AppConfig load(Context context) throws IOException, JSONException {
    	JSONObject json = JsonFileUtils.readJson(configFile(context));
		return new AppConfig(json);
    }

	/**
	 * Each entry must be a JSON string; other types fail the cast with ClassCastException. A
	 * missing array gives an empty, unmodifiable list.
	 */
	private List<String> readPresenceApps(JSONObject json) throws JSONException {
        List<String> presenceCheckApps = new ArrayList<>();

        JSONArray presenceCheckAppsJson = json.optJSONArray("check_presence_of_apps");
        if(presenceCheckAppsJson != null) {
			for (int i = 0; i < presenceCheckAppsJson.length(); i++) {
				Object entry = presenceCheckAppsJson.get(i);
				presenceCheckApps.add((String) entry);
			}
        }

        return Collections.unmodifiableList(new ArrayList<>(presenceCheckApps));
    }

    /**
     * Patterns that fail to compile are dropped without notice, so one bad entry does not reject
     * the whole config.
     */
    private List<Pattern> compileWhitelist(JSONArray json) throws JSONException {
		List<Pattern> patterns = new ArrayList<>();

        if (json != null) {
		    for (int i = 0; i < json.length(); i++) {
				Object entry = json.get(i);
				String rawPattern = (String) entry;
				try {
					Pattern compiledPattern = Pattern.compile(rawPattern);
					patterns.add(compiledPattern);
				} catch (PatternSyntaxException ignored) {
					// ignore
				}
			}
        }

		return patterns;
	}

	/**
	 * navsections is required; each element must be an object, and any parse failure aborts the
	 * whole config.
	 */
	private List<NavSection> parseNavSections(JSONObject json) throws JSONException {
        List<NavSection> sections = new ArrayList<>();

        JSONArray sectionsJson = json.getJSONArray("navsections");
        for (int i = 0; i < sectionsJson.length(); i++) {
            JSONObject sectionJson = sectionsJson.getJSONObject(i);
            NavSection section = new NavSection(sectionJson);
            sections.add(section);
        }

        return Collections.unmodifiableList(new ArrayList<>(sections));
    }

    /**
     * Chooses by screen density: up to DENSITY_LOW (120) returns the small logo, up to
     * DENSITY_MEDIUM (160) the big one, anything denser the 3x one; e.g. 240 dpi returns
     * logo3xUrl.
     */
    public URL getLogoUrl(Context context) {
        DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(context);
        int dpi = displayMetrics.densityDpi;

        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return logoSmallUrl;
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return logoBigUrl;
        } else {
            return logo3xUrl;
        }
    }

    public boolean hasUriAction() {
    	return uriActionHeader != null;
	}

	public boolean hasHeadButtonColor() {
		return colorHeadButtons != 0;
	}

	public boolean hasHeadColor() {
		return colorHead != 0;
	}

    /**
     * True when the two lastChange stamps differ, e.g. 5 against 4; equal stamps give false.
     */
    @Override
    public boolean isValid(Context context, AppConfig cachedConfig) {
        return this.lastChange != cachedConfig.lastChange;
    }

    public boolean isChangedSince(long lastChange) {
        return this.lastChange != lastChange;
    }

	/**
	 * Pass an empty iterable rather than null to clear overrides; the merge restarts from
	 * navSections, so earlier overrides do not carry over.
	 */
	public void setOverridingTabs(Iterable<NavTab> overridingTabs) {
		if (overridingTabs == null) {
			throw new IllegalArgumentException("Overridden TabSettings must not be null");
		}

		this.overridingTabs = overridingTabs;
		this.activeNavSections = mergeOverridingTabs(this.navSections, overridingTabs);
	}
}
