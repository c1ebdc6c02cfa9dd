package org.jallator.android.moapp2.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jallator.android.moapp2.mainactivity.UploadHost;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Build intents to add a calendar event.
 */
public class CalendarEventIntents {
    /**
     * Add calendar event via calendar app if the calendar permission is granted.
     * Otherwise the calendar permission is requested and null is returned.
     */
    public static Intent buildCalendarIntent(Context context, UploadHost uploadHost, JSONObject data)
            throws ParseException, JSONException {
        // Without the calendar permission the upload host is asked to request it and no intent
        // is built, so callers must handle a null return.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            uploadHost.requestWriteCalendarPermission();

            return null;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT);

        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, data.optString("title"));
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, data.optString("location"));
        intent.putExtra(CalendarContract.Events.DESCRIPTION, data.optString("notes"));
        intent.putExtra(CalendarContract.Events.ALL_DAY, data.optBoolean("all_day"));
        // Start and end are required keys; a missing key throws JSONException and a malformed date
        // is expected to throw ParseException, so no partial intent is returned.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                DateUtils.parseDate(data.getString("start"), "yyyy-MM-dd'T'HH:mm:ssZZ")
                        .getTime());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                DateUtils.parseDate(data.getString("end"), "yyyy-MM-dd'T'HH:mm:ssZZ")
                        .getTime());

        JSONObject recurrenceRule = data.optJSONObject("recurrence_rule");
        if (recurrenceRule != null) {
            // The frequency is upper-cased so that input like "weekly" becomes WEEKLY in the rule,
            // for example FREQ=WEEKLY;INTERVAL=2;COUNT=5.
            String frequency = recurrenceRule.getString("frequency").toUpperCase(Locale.ROOT);
            int interval = recurrenceRule.optInt("interval", 1);

            String endDateString = recurrenceRule.optString("end_date");
            // The value -1 means no count was given; a count of zero still passes the check below
            // and yields COUNT=0.
            int occurences = recurrenceRule.optInt("occurence", -1);

            String rrule;
            // An end date takes priority over a count when both are present.
            if (!TextUtils.isEmpty(endDateString)) {
                Date endDate = DateUtils.parseDate(endDateString, "yyyy-MM-dd'T'HH:mm:ssZZ");
                // UNTIL is the last second of the end date's day, so occurrences on that day are
                // kept; it is written in UTC, for example UNTIL=20240315T225959Z at UTC+1. The day
                // comes from the device's default time zone.
                SimpleDateFormat untilFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                untilFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedEndDate = untilFormat.format(
                        DateUtils.addSeconds(DateUtils.ceiling(endDate, Calendar.DATE), -1));
                rrule = String.format(Locale.US, "FREQ=%s;INTERVAL=%d;UNTIL=%s", frequency, interval, formattedEndDate);
            } else if (occurences > -1) {
                rrule = String.format(Locale.US, "FREQ=%s;INTERVAL=%d;COUNT=%d", frequency, interval, occurences);
            } else {
                // A recurrence rule with neither an end date nor a count is dropped, and the event
                // is added without repeating.
                return intent;
            }

            intent.putExtra(CalendarContract.Events.RRULE, rrule);
        }

        return intent;
    }
}
