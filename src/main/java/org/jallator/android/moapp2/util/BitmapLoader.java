/*
 * Loads one image for CachedObjectLoader from a fixed local file, downloading it from a fixed URL
 * when needed. A download is written to disk first and then decoded from that file, so the network
 * and file paths yield the same bitmap. The optional transform runs after every decode and never
 * changes the stored file. isStale always returns false, so an existing image is never reported as
 * outdated.
 */
package org.jallator.android.moapp2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jallator.android.moapp2.config.AppConfig;
import org.apache.commons.io.IOUtils;

public class BitmapLoader extends CachedObjectLoader<Bitmap> {
    private static final String TAG = "org.jallator.android.moapp2.g.a";

    private final URL url;
    private final File file;
    private final BitmapTransform transform;

    public BitmapLoader(URL url, File file) {
        this(url, file, null);
    }

    public BitmapLoader(URL url, File file, BitmapTransform transform) {
        super(TAG, null);
        this.url = url;
        this.file = file;
        this.transform = transform;
    }

    private Bitmap decodeBitmap() {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // decodeFile returns null for a missing or undecodable file, and that null reaches the
        // transform as is.
        return transform != null ? transform.transform(bitmap) : bitmap;
    }

    private void writeToFile(InputStream input) throws IOException {
        FileOutputStream os = null;
        try {
            // Creates missing parent directories, so the first download into an empty cache can
            // open the file.
            file.getParentFile().mkdirs();
            os = new FileOutputStream(file);
            IOUtils.copy(input, os);
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    @Override
    protected boolean deleteFile(Context context) {
        // An absent file counts as deleted.
        return !file.exists() || file.delete();
    }

    @Override
    protected Bitmap fetchFromNetwork(Context context, AppConfig config, Bitmap cached) throws IOException {
        HttpURLConnection connection = null;

        try {
            connection = HttpRequestHelper.openConnection(context, config, null, url, null);
            InputStream is = connection.getInputStream();
            writeToFile(is);
            return decodeBitmap();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected boolean isStale(Context context, Bitmap bitmap) {
        // Bitmap cannot become stale
        return false;
    }

    @Override
    protected Message toMessage(Bitmap bitmap) {
        return ObjectMessageHandler.wrapMessage(bitmap);
    }

    @Override
    protected Bitmap loadFromFile(Context context) {
        return file.exists() ? decodeBitmap() : null;
    }

    public interface BitmapTransform {
        Bitmap transform(Bitmap original);
    }
}
