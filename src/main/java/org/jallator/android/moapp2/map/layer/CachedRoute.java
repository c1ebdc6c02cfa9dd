/*
 * Loads a GPX route from its cache file, parses it with VTD-XML, and turns it into waypoints and
 * tracks. It also keeps a stamp file recording which config lastchange value the cached GPX
 * belongs to. load reads the file and passes a namespace-aware navigator to the constructor. The
 * constructor walks wpt and trk elements through one shared AutoPilot, then copies the first and
 * last track points into the config's start and end markers. saveLastChanged and readLastChanged
 * write and read the stamp that isValid compares against the configured value.
 */
package org.jallator.android.moapp2.map.layer;

import android.content.Context;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jallator.android.moapp2.util.AppCacheFiles;
import org.jallator.android.moapp2.util.CacheFileNames;
import org.jallator.android.moapp2.util.CachedObjectLoader;
import org.apache.commons.io.IOUtils;

public class CachedRoute implements CachedObjectLoader.ObjectValidator<CachedRoute> {

	/**
	 * The file name comes from the route URL, so two configs with the same URL share one cache
	 * file and one stamp file.
	 */
	public static File cacheFile(final Context context, final RouteConfig config) {
		return new File(AppCacheFiles.getGpxDir(context), CacheFileNames.getFileName(config.url.toString()));
	}

	/**
	 * Returns 0 when the stamp file is absent or its contents are not a decimal long, so an empty
	 * file also reads as 0; a file holding 42 returns 42.
	 */
	static long readLastChanged(final Context context, final RouteConfig config) throws IOException {
		final File changedFile = lastChangedFile(context, config);
		if (!changedFile.exists()) {
			return 0L;

		} else {
			final InputStream in = new FileInputStream(changedFile);
			final Reader reader = new InputStreamReader(in, "utf-8");
			try {
				final String lastChanged = IOUtils.toString(reader);
				return Long.parseLong(lastChanged, 10);

			} catch (NumberFormatException e) {
				e.printStackTrace();
				return 0L;

			} finally {
				// Closing the reader also closes the underlying FileInputStream.
				IOUtils.closeQuietly(reader);
			}
		}
	}

	public static File lastChangedFile(final Context context, final RouteConfig config) {
		// Appends the suffix to the full path of the GPX cache file, so for a cache file named X
		// the stamp is X.lastchanged in the same directory.
		return new File(cacheFile(context, config) + ".lastchanged");
	}

	public final List<Waypoint> waypoints;
	public final List<Track> tracks;
	public final RouteConfig config;

	public CachedRoute(final RouteConfig config, final VTDNav xmlParser) throws XPathEvalException, XPathParseException, NavException {
		this.config = config;

		final AutoPilot xpath = new AutoPilot(xmlParser);
		// The prefix must match the gpx: steps in the queries below; elements outside the GPX 1.1
		// namespace are not matched.
		xpath.declareXPathNameSpace("gpx", "http://www.topografix.com/GPX/1/1");

		waypoints = readWaypoints(xmlParser, xpath);
		tracks = readTracks(xmlParser, xpath);

		// Only the first point of the first segment of the first track is used; if that track or
		// segment is empty, start keeps its previous trackPosition even when later tracks have
		// points. This writes into the StartPoint held by config, so its hasPosition turns true.
		if (config.start != null && tracks.size() > 0) {
			final Track starterTrack = tracks.get(0);
			if (starterTrack.segments.size() > 0) {
				final TrackSegment starterSegment = starterTrack.segments.get(0);
				if (starterSegment.points.size() > 0) {
					final TrackPoint starterPoint = starterSegment.points.get(0);

					config.start.trackPosition = starterPoint.position;
				}
			}
		}

		// Mirror of the start case: with tracks A and B, and B's last segment holding points p1 to
		// p9, end gets p9.
		if (config.end != null && tracks.size() > 0) {
			final Track finalTrack = tracks.get(tracks.size() - 1);
			if (finalTrack.segments.size() > 0) {
				final TrackSegment finalSegment = finalTrack.segments.get(finalTrack.segments.size() - 1);
				if (finalSegment.points.size() > 0) {
					final TrackPoint finalPoint = finalSegment.points.get(finalSegment.points.size() - 1);

					config.end.trackPosition = finalPoint.position;
				}
			}
		}
	}

	public static CachedRoute load(final Context context, final RouteConfig config) throws XPathEvalException, XPathParseException, NavException, ParseException, IOException {
		final InputStream gpxIn = new FileInputStream(cacheFile(context, config));
		final Reader reader = new InputStreamReader(gpxIn, "utf-8");
		try {
			// The characters are turned back into UTF-8 bytes because VTD-XML parses a byte array.
			final VTDNav xmlParser = parseXml(IOUtils.toByteArray(reader, "utf-8"));
			return new CachedRoute(config, xmlParser);

		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	static VTDNav parseXml(final byte[] contents) throws ParseException {
		final VTDGen factory = new VTDGen();
		factory.setDoc(contents);
		// Namespace awareness is switched on so the gpx: XPath prefix and the toElementNS lookups
		// can match the GPX namespace.
		factory.parse(true);
		return factory.getNav();
	}

	private List<Track> readTracks(final VTDNav xmlParser, final AutoPilot xpath) throws XPathEvalException, XPathParseException, NavException {
		final List<Track> tracks = new ArrayList<Track>();
		// Both readers share this AutoPilot, so each query resets it rather than continuing the
		// previous one.
		xpath.resetXPath();
		xpath.selectXPath("/gpx:gpx/gpx:trk");
		// evalXPath returns -1 once no more trk elements remain, so a file with none yields an
		// empty list.
		while (xpath.evalXPath() != -1) {
			// Track moves the cursor into child elements; push and pop restore it to the matched
			// trk so the next evalXPath continues from there.
			xmlParser.push();
			final Track track = new Track(xmlParser);
			tracks.add(track);
			xmlParser.pop();
		}
		return Collections.unmodifiableList(tracks);
	}

	private List<Waypoint> readWaypoints(final VTDNav xmlParser, final AutoPilot xpath) throws XPathEvalException, XPathParseException, NavException {
		final List<Waypoint> wpts = new ArrayList<Waypoint>();
		xpath.resetXPath();
		xpath.selectXPath("/gpx:gpx/gpx:wpt");
		while (xpath.evalXPath() != -1) {
			xmlParser.push();
			final Waypoint waypoint = new Waypoint(xmlParser);
			wpts.add(waypoint);
			xmlParser.pop();
		}
		return Collections.unmodifiableList(wpts);
	}

	static void saveLastChanged(final Context context, final RouteConfig config) throws IOException {
		final File changedFile = lastChangedFile(context, config);
		changedFile.createNewFile();
		final OutputStream out = new FileOutputStream(changedFile);
		final Writer writer = new OutputStreamWriter(out, "utf-8");
		try {
			// Stored as decimal text, so lastChange 42 is written as 42, which readLastChanged
			// parses back with radix 10.
			IOUtils.write(config.lastChange + "", writer);

		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	@Override
	public boolean isValid(final Context context, final CachedRoute loaded) {
		try {
			// Reports valid when the stamp on disk matches the configured lastchange, as it does once
			// the new GPX is saved, and also when reading fails.
			return config.lastChange == CachedRoute.readLastChanged(context, loaded.config);

		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
	}
}
