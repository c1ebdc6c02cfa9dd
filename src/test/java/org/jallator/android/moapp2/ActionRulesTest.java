/*
 * Checks under Robolectric the helpers that actions are built on: how an action Uri is split into
 * scheme, path and query, the calendar and contact intents made from JSON, and the dialogs shown
 * after a permission is denied. The event and contact tests set Turkish or Arabic as the default
 * locale, so the helpers must give the same ASCII text whatever the locale. Default locale and
 * time zone are saved when each test instance is made and put back after every test.
 */
package org.jallator.android.moapp2;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_CALENDAR;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;

import org.jallator.android.moapp2.util.ActionUri;
import org.jallator.android.moapp2.util.CalendarEventIntents;
import org.jallator.android.moapp2.util.ContactIntentFactory;
import org.jallator.android.moapp2.util.PermissionDialogs;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules under the actions: the split of an action URI, the event and contact intents built
 * from JSON, and the dialogs after a permission result.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionRulesTest {
    /**
     * Saved per test instance, because JUnit makes a new instance for each test, and restored by
     * restoreDefaults.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreDefaults() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    /**
     * Grants the permission on the application's shadow, so the helpers see it as granted, and
     * returns that application as the Context.
     */
    private static Context granted(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A click only posts its work to the main looper; idling the looper runs it, so its effects
     * can be checked right after.
     */
    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void actionUriSplitsPathAndDecodedQuery() {
        // The url value is percent-encoded inside the outer query, so a single decoding must give
        // back its own query with ? and &.
        ActionUri action = new ActionUri(
                Uri.parse("moapp:openmap?url=http://h/p.html%3Fa%3D1%26b%3D2&flag&n=1&n=2"));
        assertEquals("moapp", action.scheme);
        assertEquals("openmap", action.path);
        assertEquals("http://h/p.html?a=1&b=2", action.queryParams.get("url"));
        // The key n appears twice and the last value, 2, is the one kept.
        assertEquals("2", action.queryParams.get("n"));
        // A key without = and a value is left out of the map instead of being stored with an empty
        // value.
        assertFalse(action.queryParams.containsKey("flag"));
        ActionUri reload = new ActionUri(Uri.parse("moapp:reload"));
        assertEquals("reload", reload.path);
        // A Uri without a query gives an empty map, not null.
        assertEquals(0, reload.queryParams.size());
    }

    @Test
    public void calendarEventDatesAndRecurrenceRule() throws Exception {
        Context context = granted(WRITE_CALENDAR);
        // With a Turkish locale, a locale-sensitive toUpperCase of daily would not give DAILY, so
        // this catches frequency text built that way.
        Locale.setDefault(new Locale("tr"));
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        JSONObject event = new JSONObject("{all_day: true, start: '2025-03-03T10:00:00+01:00',"
                + " end: '2025-03-03T11:30:00+00:00', recurrence_rule: {frequency: 'daily',"
                + " interval: 2, occurence: 3, end_date: '2025-03-31T12:00:00+00:00'}}");
        Intent intent = CalendarEventIntents.buildCalendarIntent(context, null, event);
        // Each timestamp keeps its own offset: a 10:00 start at plus one hour is 09:00 UTC here,
        // and all_day does not move it to midnight.
        assertEquals(1740992400000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The end is given at offset zero and stays at 11:30 UTC.
        assertEquals(1741001400000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals(true, intent.getBooleanExtra(CalendarContract.Events.ALL_DAY, false));
        // The rule's end instant at 12:00 UTC is moved to the last second of that day in the
        // Zurich zone, 23:59:59 at plus two hours, and written in UTC as 21:59:59Z.
        assertEquals("FREQ=DAILY;INTERVAL=2;UNTIL=20250331T215959Z",
                intent.getStringExtra(CalendarContract.Events.RRULE));

        JSONObject rule = event.getJSONObject("recurrence_rule");
        rule.remove("end_date");
        rule.remove("interval");
        Locale.setDefault(new Locale("ar"));
        // Without end_date the occurence count becomes COUNT, and a missing interval defaults to
        // 1; the Arabic locale checks that the digits stay ASCII.
        assertEquals("FREQ=DAILY;INTERVAL=1;COUNT=3", CalendarEventIntents
                .buildCalendarIntent(context, null, event).getStringExtra(CalendarContract.Events.RRULE));
        rule.remove("occurence");
        // A rule with a frequency but neither an end date nor an occurence count gives no RRULE
        // extra at all.
        assertNull(CalendarEventIntents.buildCalendarIntent(context, null, event)
                .getStringExtra(CalendarContract.Events.RRULE));
    }

    @Test
    public void contactNameAndWorkAddress() throws Exception {
        Context context = granted(WRITE_CONTACTS);
        Locale.setDefault(new Locale("tr"));
        Intent contact = ContactIntentFactory.createInsertContactIntent(context, null, new JSONObject(
                "{firstname: 'Anna', lastname: 'Muster', address_work: 'Hauptstrasse 1',"
                + " zip_work: 8000, city_work: 'Zurich', country_work: 'it'}"));
        // First and last name are joined with one space.
        assertEquals("Anna Muster", contact.getStringExtra(Insert.NAME));
        // Street, then zip and city with a space between, then the country's display name, joined
        // by commas with no space; the zip given as the number 8000 is written as plain digits,
        // and the lowercase code it is turned into a display name for the default locale.
        assertEquals("Hauptstrasse 1,8000 Zurich," + new Locale("", "IT").getDisplayCountry(),
                contact.getStringExtra(Insert.POSTAL));
        // With only a last name, NAME is that name alone, with no leading space.
        assertEquals("Muster", ContactIntentFactory.createInsertContactIntent(context, null,
                new JSONObject("{lastname: 'Muster'}")).getStringExtra(Insert.NAME));
    }

    @Test
    public void permissionDenialsAskAgainOrOpenSettings() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A denied location result under request code 1 and a denied contacts result under code 9
        // both end without any dialog.
        PermissionDialogs.handlePermissionResult(activity, null, 1, ACCESS_FINE_LOCATION,
                PackageManager.PERMISSION_DENIED);
        PermissionDialogs.handlePermissionResult(activity, null, 9, WRITE_CONTACTS,
                PackageManager.PERMISSION_DENIED);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once the system reports that a rationale should be shown, a denial gives a dialog whose
        // positive button asks for the permission again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_CONTACTS, true);
        PermissionDialogs.handlePermissionResult(activity, null, 4, WRITE_CONTACTS,
                PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Berechtigung (Kontakte schreiben) erforderlich", shadowOf(dialog).getTitle());
        clickPositive(dialog);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The repeated request uses the same code as the result it answers.
        assertEquals(4, request.requestCode);
        assertArrayEquals(new String[] {WRITE_CONTACTS}, request.requestedPermissions);

        PermissionDialogs.handlePermissionResult(activity, null, 5, WRITE_CALENDAR,
                PackageManager.PERMISSION_DENIED);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Berechtigung (Kalender schreiben) erforderlich", shadowOf(dialog).getTitle());
        // Drops the activities started so far, so the next one read is the one started by the
        // click.
        shadowOf(activity).clearNextStartedActivities();
        clickPositive(dialog);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
