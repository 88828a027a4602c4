package com.valnozo.geo;

/**
 * The military grid of the given ellipsoid split for display: latitude band, 100 km square
 * letters, and easting and northing within the square.
 */
public class GridConverter {
	private final Ellipsoid ellipsoid;
	private final MgrsConverter mgrs;

	public String easting = "";
	public String northing = "";
	public String band = "";
	public String letters = "";

	public GridConverter(Ellipsoid ellipsoid) {
		this.ellipsoid = ellipsoid;
		mgrs = new MgrsConverter(ellipsoid);
	}

	/**
	 * @param lat latitude in radians
	 * @param lon longitude in radians
	 * @param precision digits of easting and northing
	 * @return 0, or 1 outside the UTM area
	 */
	public long convert(double lat, double lon, int precision) {
		long err = mgrs.convert(lat, lon, precision);
		if (err == 0L) {
			band = mgrs.getGridZone();
			letters = mgrs.squareId;
			easting = mgrs.easting;
			northing = mgrs.northing;
		}
		return err;
	}

	public String getName() {
		return "MGRS " + ellipsoid;
	}

	/**
	 * The latitude band letter of a latitude in radians.
	 */
	public String formatDegrees(double lat) {
		return String.valueOf(MgrsConverter.bandLetter(lat));
	}
}
