package org.jallator.android.moapp2.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.IOException;
import java.lang.ref.SoftReference;

import org.jallator.android.moapp2.config.AppConfig;
import org.json.JSONException;

/**
 * Loads objects from a memory or file cache and updates them in the background if they are stale.
 * If no object is cached, it is downloaded.
 */
public abstract class CachedObjectLoader<T> extends BackgroundRunner {
    /**
     * The tag is used only for log output.
     */
    private final String tag;
    /**
     * Status handler for download progress messages; it may be null. It is separate from the
     * result handler passed to load().
     */
    private final Handler statusHandler;
    /**
     * A soft reference lets the memory cache be cleared under memory pressure, after which the
     * object is reloaded from file.
     */
    private SoftReference<T> cache;

    public CachedObjectLoader(String tag, Handler statusHandler) {
        this.tag = tag;
        this.statusHandler = statusHandler;
    }

    public T getCachedObject() {
        return cache != null ? cache.get() : null;
    }

    public void load(final Context context, final AppConfig config, final Handler handler) {
        // The lookup order is memory, then file, then network. All of it runs off the calling
        // thread.
        execute(new Runnable() {
            @Override
            public void run() {
                T object = getCachedObject();
                if (object == null) {
                    object = loadFromFile(context);
                }

                if (object == null) {
                    try {
                        // When updateObject succeeds it already delivers a result to the handler,
                        // so this path returns without sending a second message.
                        updateObject(context, config, null, handler);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If nothing is cached and the download fails, the status handler is told
                        // NO_OBJECT_AVAILABLE and the result handler still receives a null object
                        // below.
                        if (statusHandler != null) {
                            statusHandler.sendMessage(
                                    DownloadStatusHandler.statusMessage(
                                            DownloadStatusHandler.DownloadStatus.NO_OBJECT_AVAILABLE));
                        }
                    }
                } else {
                    try {
                        // If refreshing a stale object fails, the exception is logged and the
                        // cached object is still delivered below.
                        updateObject(context, config, object, handler);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Return cached object
                }

                handler.sendMessage(toMessage(object));
            }
        });
    }

    /**
     * Downloads object and reports the download status to the status handler.
     */
    private T downloadWithStatus(Context context, AppConfig config, T currentObject)
            throws XPathEvalException, XPathParseException, NavException, ParseException, IOException, JSONException {
        if(statusHandler != null) {
            statusHandler.sendMessage(DownloadStatusHandler.statusMessage(
                    DownloadStatusHandler.DownloadStatus.DOWNLOAD_STARTED));
        }

        // DOWNLOAD_SUCCEEDED_OR_FAILED is sent from finally, so every DOWNLOAD_STARTED is matched
        // by it even when download throws.
        try {
            return fetchFromNetwork(context, config, currentObject);
        } finally {
            if(statusHandler != null) {
                statusHandler.sendMessage(DownloadStatusHandler.statusMessage(
                        DownloadStatusHandler.DownloadStatus.DOWNLOAD_SUCCEEDED_OR_FAILED));
            }
        }
    }

    /**
     * Downloads the object if none is cached. If the cached object is stale, a new object is downloaded
     * and replaces the cached one when it accepts it as valid.
     */
    private void updateObject(
            Context context,
            AppConfig config,
            T cachedObject,
            Handler messageHandler
    ) throws XPathEvalException, XPathParseException, NavException, ParseException, IOException, JSONException {
        T object;
        if (cachedObject == null) {
            object = downloadWithStatus(context, config, null);
            storeAndNotify(object, false, messageHandler);
            return;
        }

        if (isStale(context, cachedObject)) {
            T newObject = downloadWithStatus(context, config, cachedObject);

            // Downloaded objects must implement ObjectValidator, or this cast throws
            // ClassCastException. The new object decides whether it replaces the cached one.
            ObjectValidator validator = (ObjectValidator) newObject;
            if (validator.isValid(context, cachedObject)) {
                storeAndNotify(newObject, true, messageHandler);
                return;
            }
        }

        // The cached object is stored and delivered when it is fresh or when the new download was
        // rejected.
        storeAndNotify(cachedObject, false, messageHandler);
    }

    private void storeAndNotify(T object, boolean isNewerObject, Handler messageHandler) {
        // Store object in new cache
        cache = new SoftReference<T>(object);
        // Notify result handler
        messageHandler.sendMessage(toMessage(object));

        // DOWNLOADED_NEWER_OBJECT is sent only when a stale object was replaced. A first download
        // does not send it.
        if(isNewerObject && statusHandler != null) {
            statusHandler.sendMessage(DownloadStatusHandler.statusMessage(
                    DownloadStatusHandler.DownloadStatus.DOWNLOADED_NEWER_OBJECT));
        }
    }

    public void purge(Context context) throws IOException {
        // The memory cache is cleared before the file deletion, so it stays cleared even if
        // deletion fails and IOException is thrown.
        cache = null;
        Log.i(tag, "Purging memory and file object");
        if (!deleteFile(context)) {
            throw new IOException("File object could not be deleted");
        }
    }

    /**
     * @param currentObject When this is null, a network result must be returned
     */
    @WorkerThread
    protected abstract T fetchFromNetwork(Context context, AppConfig config, T currentObject)
            throws XPathEvalException, XPathParseException, NavException, ParseException, IOException, JSONException;

    protected abstract T loadFromFile(Context context);

    protected abstract boolean isStale(Context context, T object);

    protected abstract Message toMessage(T object);

    protected abstract boolean deleteFile(Context context);

    public interface ObjectValidator<T> {
        boolean isValid(Context context, T originalObject);
    }

    /**
     * Wrapper around handler which returns nullable objects.
     * Use {@link NonNullObjectHandler} if you want only non-null objects
     */
    public static abstract class ObjectMessageHandler<T> implements Handler.Callback {
        @Override
        public final boolean handleMessage(Message msg) {
            onResult((T) msg.obj);

            return true;
        }

        public static <T> Message wrapMessage(T object) {
            Message message = new Message();
            message.obj = object;

            return message;
        }

        public abstract void onResult(T object);
    }

    /**
     * Wrapper around handler which guarantees that returning handler always has a non-null object.
     */
    public static abstract class NonNullObjectHandler<T> implements Handler.Callback {
        @Override
        public final boolean handleMessage(Message msg) {
            // A null object (NO_OBJECT_AVAILABLE) is not passed on; throwing here would crash the
            // app behind the error dialog of a first start without a connection.
            T object = (T) msg.obj;
            if (object == null) {
                return true;
            }

            onResult(object);
            return true;
        }

        public static <T> Message wrapMessage(T object) {
            Message message = new Message();
            message.obj = object;

            return message;
        }

        public abstract void onResult(T object);
    }

    /**
     * Public class whose method is called regardless of whether there is a cached object.
     *
     * If no object could be loaded, {@link #onNoObjectAvailable()} is called
     */
    public static abstract class DownloadStatusHandler implements Handler.Callback {
        public enum DownloadStatus {
            DOWNLOAD_STARTED,
            DOWNLOAD_SUCCEEDED_OR_FAILED,
            NO_OBJECT_AVAILABLE,
            DOWNLOADED_NEWER_OBJECT,
        }

        public static Message statusMessage(DownloadStatus status) {
            Message message = new Message();
            // The status travels as the enum ordinal in msg.what, so reordering the constants
            // changes the values and both ends must come from the same build.
            message.what = status.ordinal();

            return message;
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == DownloadStatus.DOWNLOAD_STARTED.ordinal()) {
                onDownloadStarted();
            } else if (msg.what == DownloadStatus.DOWNLOAD_SUCCEEDED_OR_FAILED.ordinal()) {
                onDownloadSucceededOrFailed();
            } else if (msg.what == DownloadStatus.NO_OBJECT_AVAILABLE.ordinal()) {
                onNoObjectAvailable();
            } else if (msg.what == DownloadStatus.DOWNLOADED_NEWER_OBJECT.ordinal()) {
                onDownloadedNewerObject();
            }

            return true;
        }

        public abstract void onDownloadStarted();
        public abstract void onDownloadSucceededOrFailed();
        public abstract void onNoObjectAvailable();
        public abstract void onDownloadedNewerObject();
    }

}
