/*
 * Reads a GPX waypoint from the wpt element under the cursor: its position from the lat and lon
 * attributes, its name and symbol from the text of its name and sym children.
 */
package org.jallator.android.moapp2.map.layer;

import com.google.android.gms.maps.model.LatLng;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

public class Waypoint {

	public final LatLng position;
	public final String name;
	public final String symbol;

	public Waypoint(final VTDNav xmlParser) throws NavException {
		final double latitude = xmlParser.parseDouble(xmlParser.getAttrVal("lat"));
		final double longitude = xmlParser.parseDouble(xmlParser.getAttrVal("lon"));
		position = new LatLng(latitude, longitude);

		xmlParser.push();
		xmlParser.toElementNS(VTDNav.FIRST_CHILD, "http://www.topografix.com/GPX/1/1", "name");
		name = xmlParser.toNormalizedString(xmlParser.getText());
		// Popping back to the wpt lets the sym lookup start from the waypoint's first child rather
		// than from name.
		xmlParser.pop();

		xmlParser.push();
		xmlParser.toElementNS(VTDNav.FIRST_CHILD, "http://www.topografix.com/GPX/1/1", "sym");
		symbol = xmlParser.toNormalizedString(xmlParser.getText());
		xmlParser.pop();
	}
}
