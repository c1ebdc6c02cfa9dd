/*
 * Collects the trkpt children of the trkseg under the cursor into an unmodifiable list in document
 * order, and leaves the cursor where it found it.
 */
package org.jallator.android.moapp2.map.layer;

import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackSegment {

	public final List<TrackPoint> points;

	public TrackSegment(final VTDNav xmlParser) throws NavException {
		final List<TrackPoint> points = new ArrayList<TrackPoint>();

		xmlParser.push();

		// A trkseg with no trkpt has no points.
		if (xmlParser.toElementNS(VTDNav.FIRST_CHILD, "http://www.topografix.com/GPX/1/1", "trkpt")) {
			do {
				// The push and pop keep the NEXT_SIBLING step anchored on the current trkpt.
				xmlParser.push();
				final TrackPoint point = new TrackPoint(xmlParser);
				points.add(point);
				xmlParser.pop();

			} while (xmlParser.toElementNS(VTDNav.NEXT_SIBLING, "http://www.topografix.com/GPX/1/1", "trkpt"));
		}
		xmlParser.pop();

		this.points = Collections.unmodifiableList(points);
	}
}
