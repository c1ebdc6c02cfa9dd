/*
 * Builds an insert-or-edit contact intent from a JSON contact record, for the system contacts app
 * to save. Name, company, job title, notes and work address travel as standard Insert extras.
 * Nickname, birthday, three emails, four phones, the work fax and any number of websites go as
 * ContentValues rows in the DATA extra. Without WRITE_CONTACTS permission the host is asked to
 * request it instead.
 */
package org.jallator.android.moapp2.util;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import org.jallator.android.moapp2.mainactivity.UploadHost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

public class ContactIntentFactory {
    /**
     * JSONException only comes from a non-object entry in urls; every other field uses optString,
     * which yields an empty string for a missing key.
     */
    public static Intent createInsertContactIntent(Context context, UploadHost host, JSONObject contactJson) throws JSONException {
        // Without contacts write permission that permission is requested and null is returned, so
        // callers must handle a null intent.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            host.requestWriteContactsPermission();
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);

        ArrayList<ContentValues> data = new ArrayList<>();

        intent.putExtra(ContactsContract.Intents.Insert.NAME, StringUtils.join(new String[]{
                contactJson.optString("firstname"),
                contactJson.optString("lastname"),
        }, " "));

        // This value is the one kept, because putExtra with the same key replaces the earlier one.
        // With a firstname the two parts are joined by a space, e.g. X and Y give "X Y"; with an
        // empty firstname only lastname is used, which avoids a leading space.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, !TextUtils.isEmpty(contactJson.optString("firstname")) ?
                StringUtils.join(new String[]{
                        contactJson.optString("firstname"),
                        contactJson.optString("lastname"),
                }, " ") : contactJson.optString("lastname"));

        // Nickname
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        // Every row is added even when its field is empty, since optString returns an empty string
        // rather than null.
        contentValues.put(ContactsContract.CommonDataKinds.Nickname.NAME, contactJson.optString("nickname"));
        data.add(contentValues);

        // Date Of Birth
        contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        contentValues.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
        // The birthday string passes through unchanged, so its format is whatever the JSON holds.
        contentValues.put(ContactsContract.CommonDataKinds.Event.START_DATE, contactJson.optString("dateofbirth"));
        data.add(contentValues);

        // organization
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contactJson.optString("company"));
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contactJson.optString("position"));

        // notes
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, contactJson.optString("note"));

        // address
        String zipCity = StringUtils.join(new String[]{contactJson.optString("zip_work"), contactJson.optString("city_work")}, " ");
        String countryCode = contactJson.optString("country_work");
        // country_work is an ISO country code, uppercased and turned into its display name in the
        // device's default locale, e.g. "at" becomes "AT" and then "Austria" under English; an
        // empty code leaves country null.
        String country = !TextUtils.isEmpty(countryCode) ? new Locale("", countryCode.toUpperCase(Locale.ROOT)).getDisplayCountry() : null;

        // StringUtils.join renders null as empty, so a missing country leaves a trailing comma.
        // E.g. "Street 1", "1234", "Town", "AT" gives "Street 1,1234 Town,Austria", and without a
        // code it gives "Street 1,1234 Town,".
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, StringUtils.join(new String[]{contactJson.optString("address_work"), zipCity, country}, ","));
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);

        // Email Private
        contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        // The three email rows differ only in TYPE: home, work and other.
        contentValues.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        contentValues.put(ContactsContract.CommonDataKinds.Email.ADDRESS, contactJson.optString("email_private"));
        data.add(contentValues);

        // Email Work
        contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        contentValues.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        contentValues.put(ContactsContract.CommonDataKinds.Email.ADDRESS, contactJson.optString("email_work"));
        data.add(contentValues);

        // Email Misc
        contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        contentValues.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
        contentValues.put(ContactsContract.CommonDataKinds.Email.ADDRESS, contactJson.optString("email_misc"));
        data.add(contentValues);

        // Phone Private
        contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        // The phone rows likewise differ only in TYPE: home, mobile, work and other.
        contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contactJson.optString("tel_private"));
        data.add(contentValues);

        // Phone Mobile
        contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contactJson.optString("tel_mobile"));
        data.add(contentValues);

        // Phone Work
        contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contactJson.optString("tel_work"));
        data.add(contentValues);

        // Phone Misc
        contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
        contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contactJson.optString("tel_misc"));
        data.add(contentValues);

        // Fax Work
        contentValues = new ContentValues();
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        // The work fax is stored as a Phone row with TYPE_FAX_WORK.
        contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contactJson.optString("fax_work"));
        data.add(contentValues);

        // Each urls entry must be an object, or getJSONObject throws JSONException; TYPE_CUSTOM
        // makes the contacts app use the given label.
        JSONArray urls = contactJson.optJSONArray("urls");
        if (urls != null) {
            for (int i = 0; i < urls.length(); i++) {
                JSONObject urlJson = urls.getJSONObject(i);
                contentValues = new ContentValues();
                contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                contentValues.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM);
                contentValues.put(ContactsContract.CommonDataKinds.Website.LABEL, urlJson.optString("label"));
                contentValues.put(ContactsContract.CommonDataKinds.Website.URL, urlJson.optString("url"));
                data.add(contentValues);
            }
        }

        // DATA carries the rows that have no single-field Insert extra.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        // An extra read by the contacts editor to close itself once saving completes.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        return intent;
    }
}
