/*
 * A route's start marker built from its JSON config, whose map position comes from the track.
 */
package org.jallator.android.moapp2.map.layer;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;

import org.jallator.android.moapp2.map.PointOfInterest;
import org.json.JSONException;
import org.json.JSONObject;

public class StartPoint extends PointOfInterest {

	public LatLng trackPosition;

	public StartPoint(final Context context, final JSONObject jsonConfig) throws MalformedURLException, JSONException {
		super(context, jsonConfig);
	}

	@Override
	public boolean hasPosition() {
		// True only after CachedRoute has copied in the first track point.
		return trackPosition != null;
	}

}
