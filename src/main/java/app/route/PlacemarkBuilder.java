package app.route;

import com.albetia.route_lib.model.LatLon;

// Collects the values of a Placemark and builds it
public final class PlacemarkBuilder
{
	/**
	 * Public fields left unset keep Java defaults when build() runs. Object fields stay null, and
	 * type, distToDest and timeToDest stay 0.
	 */
	public String targetName;
	public String exitName;
	public Integer exitOrdinal;
	public String dayMask;
	public String monthMask;
	public Double slope;
	public Double elevation;
	public int type;
	public String laneInfo;
	public double distToDest;
	public double timeToDest;
	public LatLon position;
	public Integer sharpTurn;

	/**
	 * Each shield array holds exactly three slots because Placemark reads indices 0 to 2. The
	 * array references are final, so callers fill slots in place instead of replacing the arrays.
	 */
	public final Integer[] hwyShieldTypes = {null, null, null};
	public final String[] hwyShieldRtNums = {null, null, null};
	public final String[] hwyShieldHeadings = {null, null, null};
	public final String[] hwyShieldAuxes = {null, null, null};

	public Placemark build()
	{
		// Placemark copies each shield slot into its own field, so later changes to this builder's
		// arrays do not affect a placemark already built.
		return new Placemark(
				targetName, exitName, exitOrdinal, dayMask, monthMask, slope, elevation,
				type, laneInfo, distToDest, timeToDest, position,
				// routeShapeId and the following fields start with defaults:
				-1, 0, 0, null, -1,
				0, 0, -1, 0, 0, -1,
				null,
				// The shield values passed in as arrays:
				hwyShieldTypes, hwyShieldRtNums, hwyShieldHeadings, hwyShieldAuxes,
				// country and region:
				null, null,
				// layoverTime:
				0,
				// sharpTurn:
				sharpTurn,
				// isForStreetView:
				false);
	}
}
