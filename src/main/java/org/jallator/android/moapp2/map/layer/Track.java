/*
 * Builds a track as the list of its trkseg children, read in document order from a VTD-XML cursor
 * positioned on a trk element.
 */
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

		// The outer push and pop return the cursor to the trk, so the caller's evalXPath loop is
		// not disturbed.
		xmlParser.push();

		// A trk with no trkseg has no segments.
		if (xmlParser.toElementNS(VTDNav.FIRST_CHILD, "http://www.topografix.com/GPX/1/1", "trkseg")) {
			do {
				// Each segment is built between push and pop so that NEXT_SIBLING continues from
				// this trkseg, not from inside it.
				xmlParser.push();
				final TrackSegment segment = new TrackSegment(xmlParser);
				segments.add(segment);
				xmlParser.pop();

			} while (xmlParser.toElementNS(VTDNav.NEXT_SIBLING, "http://www.topografix.com/GPX/1/1", "trkseg"));
		}
		xmlParser.pop();

		return Collections.unmodifiableList(segments);
	}
}
