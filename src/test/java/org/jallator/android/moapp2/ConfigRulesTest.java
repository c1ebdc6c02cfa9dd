/*
 * Checks the configuration rules without the running app: hex colour parsing, which keys AppConfig
 * needs, how overriding tabs merge into the parsed sections, the order of results and status
 * messages from CachedObjectLoader, and the drawer rows built from the sections. Configurations
 * are read from the stub server's config.json, sometimes with keys changed or removed, and parse
 * failures show up as JSONException.
 */
package org.jallator.android.moapp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.config.NavSection;
import org.jallator.android.moapp2.config.NavTab;
import org.jallator.android.moapp2.mainactivity.DrawerAdapter;
import org.jallator.android.moapp2.util.CachedObjectLoader;
import org.jallator.android.moapp2.util.JsonFileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules under jobs 1 to 4: config parsing, colours, the cached loader's order and status
 * messages, and the drawer's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    /**
     * The Robolectric application, used as the context for isValid, the loader and the adapter.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static JSONObject json() throws Exception {
        // Read again on each call, so a test can change the object it gets without affecting other
        // tests.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/config.json"))));
    }

    /**
     * Only lastchange differs between configs built here, which is enough for the loader and
     * isValid to tell an older config from a newer one.
     */
    private static AppConfig config(long lastChange) throws Exception {
        return new AppConfig(json().put("lastchange", lastChange));
    }

    @Test
    public void colours() throws Exception {
        JSONObject json = new JSONObject("{a:'336699', b:'336699cc', c:'#336699', d:'33669', e:'zz3366'}");
        // Six hex digits are read as RRGGBB with full alpha, so 336699 becomes 0xff336699.
        assertEquals(0xff336699, JsonFileUtils.getColor(json, "a", 1));
        // Eight digits are RRGGBBAA and the alpha moves to the front: 336699cc becomes 0xcc336699.
        assertEquals(0xcc336699, JsonFileUtils.getColor(json, "b", 1));
        // A leading #, five digits, non-hex characters and a missing key all give the default
        // passed in, here 1.
        assertEquals(1, JsonFileUtils.getColor(json, "c", 1));
        assertEquals(1, JsonFileUtils.getColor(json, "d", 1));
        assertEquals(1, JsonFileUtils.getColor(json, "e", 1));
        assertEquals(1, JsonFileUtils.getColor(json, "none", 1));

        AppConfig config = new AppConfig(json().put("color_head", "nocolor").put("color_menu_bg", "11223344"));
        // The value nocolor means there is no head colour, while the head button colour from the
        // file is still set.
        assertFalse(config.hasHeadColor());
        assertTrue(config.hasHeadButtonColor());
        // Uses the same RRGGBBAA reading: 11223344 becomes 0x44112233.
        assertEquals(0x44112233, config.colorMenuBackground);
        assertEquals(0xff000000, config.colorMenuText);
        // config_reloadtime in the stub file is 15, and 15 × 60 gives 900 seconds.
        assertEquals(900, config.reloadIntervalSeconds);
    }

    @Test
    public void overridingTabsAndMissingKeys() throws Exception {
        AppConfig config = config(1);
        NavTab info = new NavTab(new JSONObject("{id:'info', name:'Neu', refresh:1, action:'moapp:reload'}"));
        config.setOverridingTabs(Collections.singletonList(info));
        // Row 1 of the first section is the tab with id info.
        NavTab merged = config.activeNavSections.get(0).getItems().get(1);
        // Only the name comes from the override; the tab keeps the action and refresh value parsed
        // from the file, even though the override gives others.
        assertEquals("Neu", merged.name);
        assertEquals("moapp:openwebview?url=http://127.0.0.1:8765/page2.html", merged.action.uri.toString());
        assertFalse(merged.refresh);
        assertEquals("Home", config.activeNavSections.get(0).getItems().get(0).name);
        config.setOverridingTabs(Collections.emptyList());
        // An empty list puts back the names from the file, so overrides do not build up across
        // calls.
        assertEquals("Info", config.activeNavSections.get(0).getItems().get(1).name);
        try {
            config.setOverridingTabs(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // With this config's lastchange 1, isValid is true against a config whose lastchange is 2
        // and false against one with the same lastchange.
        assertTrue(config.isValid(context, config(2)));
        assertFalse(config.isValid(context, config(1)));

        for (String key : new String[] {"navsections", "lastchange", "config_reloadtime"}) {
            // org.json's put with a null value removes the key, so each of these three keys is
            // required.
            assertBroken(json().put(key, null));
        }
        // Rejected: a section without a name, a section without items, and a section whose only
        // item has just id, name and action.
        assertBroken(json().put("navsections", new JSONObject("{a:[{items:[]}]}").getJSONArray("a")));
        assertBroken(json().put("navsections", new JSONObject("{a:[{name:'S'}]}").getJSONArray("a")));
        assertBroken(json().put("navsections", new JSONObject("{a:[{name:'S', items:[{id:'x', name:'X', action:'moapp:reload'}]}]}").getJSONArray("a")));
        // A named section with an empty item list parses on its own.
        assertEquals(0, new NavSection(new JSONObject("{name:'S', items:[]}")).getItems().size());
    }

    private static void assertBroken(JSONObject json) {
        try {
            new AppConfig(json);
            fail(json.toString());
        } catch (JSONException expected) {
        }
    }

    /** Gives what its fields hold: the file, the network (null: offline) and staleness. */
    private static class Loader extends CachedObjectLoader<AppConfig> {
        /**
         * What loadFromFile returns; null means there is no file.
         */
        AppConfig file;
        /**
         * What fetchFromNetwork returns; null makes it throw IOException, which is how an offline
         * request looks here.
         */
        AppConfig network;
        /**
         * Returned by isStale for any object, so a step can force a network fetch or skip it.
         */
        boolean stale;

        Loader(Handler status) {
            super("test", status);
        }

        @Override
        protected AppConfig fetchFromNetwork(Context context, AppConfig config, AppConfig current) throws IOException {
            if (network == null) {
                throw new IOException("offline");
            }
            return network;
        }

        @Override
        protected AppConfig loadFromFile(Context context) {
            return file;
        }

        @Override
        protected boolean isStale(Context context, AppConfig object) {
            return stale;
        }

        @Override
        protected Message toMessage(AppConfig object) {
            return ObjectMessageHandler.wrapMessage(object);
        }

        @Override
        protected boolean deleteFile(Context context) {
            return true;
        }
    }

    @Test
    public void cachedLoaderOrderAndStatusMessages() throws Exception {
        List<String> log = new ArrayList<>();
        // Results come as messages on the main looper, so they are logged in arrival order as c
        // plus lastchange, or null when none is available.
        Handler results = new Handler(Looper.getMainLooper(), msg -> log.add(msg.obj == null
                ? "null" : "c" + ((AppConfig) msg.obj).lastChange));
        Loader loader = new Loader(new Handler(Looper.getMainLooper(), msg -> log.add("s" + msg.what)));
        // Steps run in order and share the loader's state: step 2 shows config 1 is still kept in
        // memory with no file, step 4 gives no s3 because 2 is no longer newer than what is held,
        // step 5 keeps config 2 when offline, and purge empties the loader so that offline only s2
        // and a null result remain.
        String[][] steps = {
            // file, network, stale -> messages (s0 started, s1 ended, s2 none available, s3 newer)
            {"1", null, "", "[c1]"},
            {null, null, "", "[c1]"}, // from memory
            {null, "2", "stale", "[s0, s1, c2, s3]"},
            {null, "2", "stale", "[s0, s1, c2]"},
            {null, null, "stale", "[s0, s1, c2]"},
            {"purge", null, "", "[s0, s1, s2, null]"},
            {"purge", "5", "", "[s0, s1, c5]"},
        };
        for (String[] step : steps) {
            if ("purge".equals(step[0])) {
                loader.purge(context);
            } else {
                // A purge step leaves file as the step before set it, which here is null.
                loader.file = step[0] == null ? null : config(Long.parseLong(step[0]));
            }
            loader.network = step[1] == null ? null : config(Long.parseLong(step[1]));
            loader.stale = !step[2].isEmpty();
            log.clear();
            loader.load(context, null, results);
            // Waits until the whole log matches, so a missing or extra message, or a change of
            // order, fails the step.
            assertTrue(step[3] + " " + log, AppHarness.waitFor(() -> log.toString().equals(step[3])));
        }
    }

    @Test
    public void drawerRows() throws Exception {
        AppConfig config = config(1);
        // Rows are the sections' headers followed by their tabs, plus one last row with no item: 2
        // sections of 2 tabs each give 2 + 4 + 1 = 7.
        DrawerAdapter adapter = new DrawerAdapter(context, config);
        NavSection map = config.activeNavSections.get(1);
        assertEquals(7, adapter.getCount());
        assertSame(map, adapter.getItem(3));
        assertSame(map.getItems().get(1), adapter.getItem(5));
        // The last row, 6, has no item behind it.
        assertNull(adapter.getItem(6));
        assertEquals(4, adapter.positionOf(map.getItems().get(0)));
        // A section taken from a separately parsed config is not found, so the lookup gives -1.
        assertEquals(-1, adapter.positionOf(config(2).activeNavSections.get(1)));
        // Only tab rows are enabled; the two header rows and the last row are not.
        boolean[] enabled = {false, true, true, false, true, true, false};
        for (int i = 0; i < enabled.length; i++) {
            assertEquals(enabled[i], adapter.isEnabled(i));
        }
        // A header row shows its section's name in its text view.
        assertEquals("Map", ((TextView) adapter.getView(3, null, null)
                .findViewById(ch.moapp.ekzmelder.R.id.drawer_section_list_item_text)).getText());
        // A tab row's view carries an ItemViewHolder as its tag that points back to its tab.
        DrawerAdapter.ItemViewHolder holder = (DrawerAdapter.ItemViewHolder) adapter.getView(5, null, null).getTag();
        assertSame(map.getItems().get(1), holder.getTab());
        // The last row's view has no tag.
        assertNull(adapter.getView(6, null, null).getTag());
    }
}
