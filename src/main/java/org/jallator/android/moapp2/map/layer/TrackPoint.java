/*
 * Reads one track point's position from the lat and lon attributes of the element under the
 * cursor, without moving the cursor.
 */
package org.jallator.android.moapp2.map.layer;

import com.google.android.gms.maps.model.LatLng;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

public class TrackPoint {

	public final LatLng position;

	public TrackPoint(final VTDNav xmlParser) throws NavException {
		final double latitude = xmlParser.parseDouble(xmlParser.getAttrVal("lat"));
		final double longitude = xmlParser.parseDouble(xmlParser.getAttrVal("lon"));
		position = new LatLng(latitude, longitude);
	}
}
