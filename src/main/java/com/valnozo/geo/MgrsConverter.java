package com.valnozo.geo;

/**
 * MGRS references on the given ellipsoid (WGS84 by default) inside the UTM area: grid zone (zone
 * number and latitude band), the 100 km square letters and the easting and northing digits within
 * the square; text is the grid zone and square, without the digits.
 */
public class MgrsConverter {
	static final String BAND_LETTERS = "CDEFGHJKLMNPQRSTUVWX";
	private static final String[] COLUMN_LETTERS = { "ABCDEFGH", "JKLMNPQR", "STUVWXYZ" };
	private static final String ROW_LETTERS = "ABCDEFGHJKLMNPQRSTUV";

	private final UtmConverter utm;

	public int zone;
	public char band;
	public String squareId = "";
	public String digits = "";
	public String easting = "";
	public String northing = "";
	public String text = "";

	public MgrsConverter() {
		this(new WGS84Ellipsoid());
	}

	public MgrsConverter(Ellipsoid ellipsoid) {
		utm = new UtmConverter(ellipsoid);
	}

	/**
	 * The input is in degrees already; the same point is handed back with its longitude in
	 * -180..180.
	 */
	LatLonAltitude toLatLon(LatLonAltitude point) {
		double lon = point.longitude.degrees;
		while (lon >= 180.0) lon -= 360.0;
		while (lon < -180.0) lon += 360.0;
		return new LatLonAltitude(point.latitude.degrees, lon, point.altitude);
	}

	/**
	 * @param lat latitude in radians
	 * @param lon longitude in radians
	 * @param precision number of digits of each of easting and northing, 1 to 5
	 * @return 0, or 1 outside the UTM area
	 */
	public long convert(double lat, double lon, int precision) {
		long err = utm.convert(lat, lon);
		if (err != 0L)
			return err;
		zone = utm.zone;
		band = bandLetter(lat);
		int column = (int) Math.floor(utm.easting / 100000.0);
		int row = (int) Math.floor(utm.northing / 100000.0) % 20;
		// even zones start their row letters five squares later
		if (zone % 2 == 0)
			row = (row + 5) % 20;
		squareId = "" + COLUMN_LETTERS[(zone - 1) % 3].charAt(column - 1) + ROW_LETTERS.charAt(row);

		int divisor = (int) Math.pow(10, 5 - precision);
		String format = "%0" + precision + "d";
		easting = String.format(format, (long) Math.floor(utm.easting % 100000.0) / divisor);
		northing = String.format(format, (long) Math.floor(utm.northing % 100000.0) / divisor);
		digits = easting + " " + northing;
		text = getGridZone() + " " + squareId;
		return 0L;
	}

	public String getGridZone() {
		return "" + zone + band;
	}

	/**
	 * Latitude band letter for a latitude in radians: C from 80°S, 8° each, X up to 84°N.
	 */
	static char bandLetter(double lat) {
		int index = (int) Math.floor((Math.toDegrees(lat) + 80.0) / 8.0);
		index = Math.max(0, Math.min(BAND_LETTERS.length() - 1, index));
		return BAND_LETTERS.charAt(index);
	}
}
