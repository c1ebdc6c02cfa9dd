package org.jallator.android.moapp2;

/**
 * This class allows you to simulate mock locations for thorough testing.
 *
 */
public final class MockLocation {
  /*
  Set to a latitude/longitude pair to enable mock locations.
  This will overwrite the GPS location every 10 seconds.
  */
	public static final double[] coordinates = null;
}
