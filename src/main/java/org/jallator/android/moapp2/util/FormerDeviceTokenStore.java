/*
 * Keeps a list of device tokens as a JSON array string under one key in the app's private
 * SharedPreferences. Every read goes through loadTokens, which returns an empty list when the key
 * is missing or the stored text cannot be parsed, so unreadable data counts as no tokens and is
 * overwritten by the next save. addDeviceToken appends a token, and setSingleDeviceToken replaces
 * the whole list or clears it. withoutDeviceToken and isTokenListEmpty produce and check the JSON
 * text, which holds no more than those token strings.
 */
package org.jallator.android.moapp2.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FormerDeviceTokenStore {

    // Gets tokens and adds the provided token unless it is already the last one stored.
    public static void addDeviceToken(Context context, String token) {
        // A null token changes nothing; no read or write happens.
        if (token == null) {
            return;
        }
        JSONArray jsonArray;
        ArrayList<String> tokenList = loadTokens(context);
        // This branch also covers stored data that was missing or unreadable, so a corrupt entry
        // is replaced by a one-token array.
        if (tokenList.isEmpty()) {
            tokenList = new ArrayList<String>(1);
            tokenList.add(token);
            jsonArray = new JSONArray(tokenList);
        } else {
            // Check if token is the last one stored
            String lastToken = tokenList.get(tokenList.size() - 1);
            // Only the last entry is compared, so a token stored earlier is appended again:
            // ["a","b"] with "a" becomes ["a","b","a"].
            if (lastToken != null && lastToken.equals(token)) {
                // Already added
                return;
            }
            tokenList.add(token);
            jsonArray = new JSONArray(tokenList);
        }
        saveTokens(context, jsonArray);
    }

    /**
     * Each element is turned into text with toString, so a stored number or object becomes its
     * JSON text. One failed element drops the whole list, and the result is then empty.
     */
    private static ArrayList<String> parseTokenList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<String>(1);
        }
        int length = jsonArray.length();
        ArrayList<String> tokenList = new ArrayList<String>(length);
        for(int i = 0; i < length; i++) {
            try {
                tokenList.add(jsonArray.get(i).toString());
            } catch (JSONException e) {
                Log.e(FormerDeviceTokenStore.class.getSimpleName(),
                        "Failed to read from JSONArray at index '" + i + "' with Exception: " + e.toString());
                return new ArrayList<String>(1);
            }
        }
        return tokenList;
    }

    // Returns the stored tokens as JSON, leaving out the last one if it equals the given token
    public static String withoutDeviceToken(Context context, String token) {
        ArrayList<String> tokenList = loadTokens(context);
        // Nothing stored, or unreadable data, gives the text "[]".
        if (tokenList.isEmpty()) {
            return new JSONArray(new ArrayList<String>(1)).toString();
        }
        String lastToken = tokenList.get(tokenList.size() - 1);
        // An empty or null token never matches, so the list comes back unchanged; an empty stored
        // last entry also never matches.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(lastToken) && lastToken.equals(token)) {
            // A single stored token equal to the given one leaves nothing, so this returns "[]".
            if (tokenList.size() == 1) {
                return new JSONArray(new ArrayList<String>(1)).toString();
            }
            // The last entry is dropped by its index; for ["a","b","a"] with "a" the result is
            // ["a","b"].
            tokenList.remove(tokenList.size() - 1);
        }
        return new JSONArray(tokenList).toString();
    }


    /**
     * Returns true for null, for the empty string and for text that is not a JSON array, and false
     * only for a parsed array with at least one element; for example "[\"x\"]" gives false.
     */
    public static Boolean isTokenListEmpty(String tokenList) {
        if (TextUtils.isEmpty(tokenList)) {
            return true;
        }
        try {
            JSONArray jsonArray = new JSONArray(tokenList);
            return jsonArray.length() == 0;
        } catch (JSONException e) {
            Log.e(FormerDeviceTokenStore.class.getSimpleName(),
                    "Failed to read JSONArray from String '" + tokenList + "' with Exception: " + e.toString());
        }
        return true;
    }

    private static final String KEY_FORMER_DEVICE_TOKENS = "moapp-former-device-tokens";

    private static SharedPreferences getPreferences(Context context) {
        // The preferences file is named after this class's simple name, and every method here
        // reads and writes only that file.
        return context.getSharedPreferences(FormerDeviceTokenStore.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private static ArrayList<String> loadTokens(Context context) {
        SharedPreferences sharedPrefs = getPreferences(context);
        // A missing key yields null here, which becomes an empty list.
        String formerDeviceTokens = sharedPrefs.getString(KEY_FORMER_DEVICE_TOKENS, null);
        if (formerDeviceTokens == null) {
            return new ArrayList<String>(1);
        }
        try {
            JSONArray jsonArray = new JSONArray(formerDeviceTokens);
            return parseTokenList(jsonArray);
        } catch (JSONException e) {
            Log.e(FormerDeviceTokenStore.class.getSimpleName(),
                    "Failed to read JSONArray from String '" + formerDeviceTokens + "' with Exception: " + e.toString());
        }
        // Reached only after a parse failure; the bad text is logged and treated as an empty list.
        return new ArrayList<String>(1);
    }

    // Replaces the stored tokens with the given one, or clears them for null
    public static void setSingleDeviceToken(Context context, String deviceToken) {
        // Stays null for a null token, so saveTokens removes the key rather than storing an empty
        // array.
        JSONArray jsonArray = null;
        if (deviceToken != null) {
            ArrayList<String> tokenList = new ArrayList<String>(1);
            tokenList.add(deviceToken);
            jsonArray = new JSONArray(tokenList);
        }
        saveTokens(context, jsonArray);
    }

    @SuppressLint("CommitPrefEdits")
    private static void saveTokens(Context context, JSONArray jsonArray) {
        // commit writes synchronously on the calling thread; its boolean result is ignored.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (jsonArray != null) {
            editor.putString(KEY_FORMER_DEVICE_TOKENS, jsonArray.toString());
        } else {
            // With the key removed, later loads return an empty list and isTokenListEmpty on the
            // loaded text would report empty.
            editor.remove(KEY_FORMER_DEVICE_TOKENS);
        }
        editor.commit();
    }
}
