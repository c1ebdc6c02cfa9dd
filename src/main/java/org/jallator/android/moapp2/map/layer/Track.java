package org.jallator.android.moapp2.map.layer;

import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Track {

	public final List<TrackSegment> segments;

	public Track(final VTDNav xmlParser) throws NavException {
		segments = readSegments(xmlParser);
	}

	private List<TrackSegment> readSegments(final VTDNav xmlParser) throws NavException {
		final List<TrackSegment> segments = new ArrayList<TrackSegment>();

		// Pushes so the final pop returns the cursor to the trk element for the caller.
		xmlParser.push();

		// 2: first child element, 4: next sibling element; a trk with no trkseg has no segments.
		if (xmlParser.toElementNS(2, "http://www.topografix.com/GPX/1/1", "trkseg")) {
			do {
				xmlParser.push();
				final TrackSegment segment = new TrackSegment(xmlParser);
				segments.add(segment);
				xmlParser.pop();

			} while (xmlParser.toElementNS(4, "http://www.topografix.com/GPX/1/1", "trkseg"));
		}
		xmlParser.pop();

		return Collections.unmodifiableList(segments);
	}
}
