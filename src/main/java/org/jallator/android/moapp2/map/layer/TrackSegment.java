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

		// 2: first child element, 4: next sibling element; a trkseg with no trkpt has no points.
		if (xmlParser.toElementNS(2, "http://www.topografix.com/GPX/1/1", "trkpt")) {
			do {
				xmlParser.push();
				final TrackPoint point = new TrackPoint(xmlParser);
				points.add(point);
				xmlParser.pop();

			} while (xmlParser.toElementNS(4, "http://www.topografix.com/GPX/1/1", "trkpt"));
		}
		xmlParser.pop();

		this.points = Collections.unmodifiableList(points);
	}
}
