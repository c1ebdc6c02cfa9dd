/*
 * Plugs GPX routes into the generic CachedObjectLoader. It reads the cached file, decides
 * staleness from the lastchange stamp, downloads and caches the GPX, and wraps results into a
 * Message. A download is parsed before it is written, and the stamp is written only after the GPX
 * bytes have been saved.
 */
package org.jallator.android.moapp2.map.layer;

import android.content.Context;
import android.os.Message;

import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.util.CachedObjectLoader;
import org.jallator.android.moapp2.util.HttpRequestHelper;
import org.apache.commons.io.IOUtils;

public class RouteLoader extends CachedObjectLoader<CachedRoute> {

	private static final String TAG = "org.jallator.android.moapp2.e.l.c";

	private final RouteConfig config;

	public RouteLoader(final RouteConfig config) {
		super(TAG, null);
		this.config = config;
	}

	@Override
	protected boolean deleteFile(final Context context) {
		// Reports success when there is no cache file to delete or the delete worked.
		return !CachedRoute.cacheFile(context, config).exists() || CachedRoute.cacheFile(context, config).delete();
	}

	@Override
	protected CachedRoute fetchFromNetwork(final Context context, final AppConfig appConfig, final CachedRoute oldValue) throws XPathEvalException, XPathParseException, NavException, ParseException, IOException {
		InputStream in = null;
		HttpURLConnection conn = null;
		try {
			conn = HttpRequestHelper.openConnection(context, appConfig, null, config.url, null);
			in = conn.getInputStream();
			final byte[] body = IOUtils.toByteArray(in);
			// Parsing before saveToCache means a body that is not well-formed XML throws here,
			// leaving the existing cache file and stamp untouched.
			final VTDNav xmlParser = CachedRoute.parseXml(body);
			saveToCache(context, body);
			return new CachedRoute(config, xmlParser);

		} finally {
			// The stream is closed and the connection released whether the download, parse or save
			// succeeded or threw.
			IOUtils.closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected boolean isStale(final Context context, final CachedRoute loaded) {
		try {
			// Stale when the stamp differs, for example configured 7 against a stored 5. A missing
			// stamp file reads as 0, so it is stale unless lastchange is also 0. A read failure
			// also counts as stale.
			return config.lastChange != CachedRoute.readLastChanged(context, loaded.config);

		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
	}

	@Override
	protected Message toMessage(final CachedRoute loaded) {
		return ObjectMessageHandler.wrapMessage(loaded);
	}

	@Override
	protected CachedRoute loadFromFile(final Context context) {
		// Returns null when the file is missing or cannot be read or parsed; these errors are only
		// logged.
		if (CachedRoute.cacheFile(context, config).exists()) {
			try {
				return CachedRoute.load(context, config);

			} catch (VTDException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();

			}
		}

		return null;
	}

	private void saveToCache(final Context context, final byte[] body) throws IOException {
		final File xmlFile = CachedRoute.cacheFile(context, config);
		// Creates the GPX directory on first use so FileOutputStream can open the file.
		xmlFile.getParentFile().mkdirs();
		xmlFile.createNewFile();

		final FileOutputStream fOut = new FileOutputStream(xmlFile);
		try {
			fOut.write(body);

		} finally {
			IOUtils.closeQuietly(fOut);
		}

		// Reached only after the body write returned, since an exception from write skips it.
		CachedRoute.saveLastChanged(context, config);
	}
}
