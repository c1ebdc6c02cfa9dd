/*
 * Holds a named group of navigation tabs, either parsed from JSON or assembled from an existing
 * tab list, as AppConfig does when merging overrides.
 */
package org.jallator.android.moapp2.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NavSection {
    private String name;
    private List<? extends NavTab> items;

    public NavSection() {
    }

    public NavSection(String name, List<? extends NavTab> items) {
        this();

        this.name = name;
        // Stored as given, without a copy.
        this.items = items;
    }

    public NavSection(JSONObject json) throws JSONException {
        this();

        // name and items are required; a missing key or a non-object item throws JSONException.
        name = json.getString("name");

        JSONArray itemsJson = json.getJSONArray("items");
        List<NavTab> tabs = new ArrayList<>();

        for(int i = 0, l = itemsJson.length(); i < l; i++) {
            JSONObject tabJson = itemsJson.getJSONObject(i);
            tabs.add(new NavTab(tabJson));
        }

        this.items = Collections.unmodifiableList(new ArrayList<>(tabs));
    }

    /**
     * The cast only narrows the wildcard; lists built from JSON are unmodifiable, so adding to
     * them throws.
     */
    @SuppressWarnings("unchecked")
    public List<NavTab> getItems() {
        return (List<NavTab>) items;
    }

    public String getName() {
        return name;
    }
}
