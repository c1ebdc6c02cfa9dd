package org.jallator.android.moapp2.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the Uri of a picked image into what the upload reads: a file path, or the content Uri
 * itself where the provider gives no path.
 */
public class UriUtils {
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Only file and content Uris are handled; any other scheme gives null.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A provider without the DATA column, or one that holds null in it, leaves path
                // null.
                path = column >= 0 ? cursor.getString(column) : null;
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading it throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // A content Uri without a path falls back to its own string, so null comes back only for
        // other schemes.
        return path != null ? path : uri.toString();
    }
}
