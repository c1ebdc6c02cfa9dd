/*
 * Holds one route's settings read from a JSON object: the GPX URL, the lastchange stamp used for
 * cache checks, line colour, whether waypoints are shown, and optional start and end markers.
 */
package org.jallator.android.moapp2.map.layer;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.jallator.android.moapp2.util.JsonFileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteConfig {

	public final EndPoint end;
	public final StartPoint start;
	public final long lastChange;
	public final URL url;
	public final boolean waypoints;
	public int routeColor;

	public RouteConfig(final Context context, final JSONObject jsonConfig) throws MalformedURLException, JSONException {
		final String w = jsonConfig.optString("waypoints");
		// True only for the exact string on; optString gives an empty string when the key is
		// missing, which reads as false.
		this.waypoints = TextUtils.equals(w, "on");

		// getInt throws JSONException when lastchange is missing; the int is widened to long for
		// comparison with the stamp file.
		lastChange = jsonConfig.getInt("lastchange");
		url = JsonFileUtils.getUrl(jsonConfig, "url");

		routeColor = JsonFileUtils.getColor(jsonConfig, "routecolor", Color.BLUE);

		final JSONObject startPointConfig = jsonConfig.optJSONObject("start");
		if (startPointConfig == null) {
			start = null;
		} else {
			// Coordinates are dropped from the caller's JSON object before the marker is built;
			// the marker's position is later taken from the track through trackPosition.
			startPointConfig.remove("latitude");
			startPointConfig.remove("longitude");
			start = new StartPoint(context, startPointConfig);
		}

		final JSONObject endPointConfig = jsonConfig.optJSONObject("end");
		if (endPointConfig == null) {
			end = null;
		} else {
			endPointConfig.remove("latitude");
			endPointConfig.remove("longitude");
			end = new EndPoint(context, endPointConfig);
		}
	}
}
