/*
 * Turns one latitude/longitude into display text for a chosen format and leaves the results in
 * public fields for the caller to read after the call. convertCoordinates takes degrees and a
 * format code. Codes 0 to 2 fill the decimal, degrees-minutes or degrees-minutes-seconds strings
 * plus hemisphere labels. Code 3 fills the grid fields, 4 the UTM or polar UPS fields, and 5 the
 * MGRS fields, all through methods that take radians. The helper converters are static, so every
 * instance uses the ones built by the latest constructor.
 */
package com.valnozo.geo;

import java.math.BigDecimal;

public class CoordinateConverter {
	private static WGS84Ellipsoid wgs84 = new WGS84Ellipsoid();

	// coordinate converters
	private static GridConverter gridConverter = null;
	private static UtmConverter utmConverter = null;
	private static UpsConverter upsConverter = null;
	private static MgrsConverter mgrsConverter = null;

	// GRID
	public double latitude = 0.0;
	public double longitude = 0.0;
	public String gridName = "";
	public String gridEasting = "";
	public String gridNorthing = "";
	public String gridBand = "";
	public String gridLetters = "";
	public boolean polar = false;	// if polar mode is on
	
	// UTM
	public String utmCoordinates = "";
	public String utmLatitudeText = "";
	public String hemisphereLetter = "";
	public String latitudeText = "";
	public String eastingText = "";
	public String northingText = "";

	// Latitude/Longitude
	public String latitudeDisplay = "";
	public String latitudeHemisphere = "";
	public String longitudeDisplay = "";
	public String longitudeHemisphere = "";
	protected String northLabel = "N";
	protected String southLabel = "S";
	protected String eastLabel = "E";
	protected String westLabel = "W";
	
	public boolean coordinatesValid = false;
	
	// MGRS
	public String mgrsGridZone = "";
	public String mgrsSquareId = "";
	public String mgrsDigits = "";
	public String mgrsText = "";

	/**
	 * Each construction replaces the shared converters; grid, UTM and UPS all use the one static
	 * WGS84 ellipsoid.
	 */
	public CoordinateConverter() {
		gridConverter = new GridConverter(wgs84);
		utmConverter = new UtmConverter(wgs84);
		upsConverter = new UpsConverter(wgs84);
		mgrsConverter = new MgrsConverter();
	}
	
	public long convertCoordinates(double latitude, double longitude, double altitude, int inputCoordinateFormat) {
		// Returned unchanged for any format code outside 0 to 5.
		long err = 3L;

		switch (inputCoordinateFormat) {
		case 0: 
			err = setFormattedCoordinates(latitude, longitude, 0);
			break;
		case 1:
			err = setFormattedCoordinates(latitude, longitude, 1); 
			break;
		case 2:
			// Code 2 maps to setFormattedCoordinates' code 3, the degrees-minutes-seconds form.
			err = setFormattedCoordinates(latitude, longitude, 3);
			break;
		case 3: 
			err = convertGrid(Math.toRadians(latitude), Math.toRadians(longitude));
			break;
		case 4:
			err = convertUtmOrUps(Math.toRadians(latitude), Math.toRadians(longitude));
			break;
		case 5: {
			// The degree values and altitude go through mgrsConverter.toLatLon, and the radians of
			// its result feed convertMgrs.
			LatLonAltitude degrees = mgrsConverter.toLatLon(new LatLonAltitude(latitude, longitude, altitude));
			err = convertMgrs(degrees.latitude.radians, degrees.longitude.radians);
			} break;
		default:				
			break;
		}
		return err;
	}

	/**
	 * Convert location we received to an MGRS format
	 * @param lat latitude in radians
	 * @param lon longitude in radians
	 * @return error code (0 if no error)
	 */
	public long convertMgrs(double lat, double lon) {
		long err = 0L;
		err = mgrsConverter.convert(lat, lon, 5);
		// On failure the MGRS fields are blanked so text from an earlier position does not linger.
		if (err == 0L) {
			mgrsGridZone = mgrsConverter.getGridZone();
			mgrsSquareId = mgrsConverter.squareId; 
			mgrsDigits = mgrsConverter.digits; 
			mgrsText = mgrsConverter.text;
		} else {
			mgrsGridZone = "";
			mgrsSquareId = "";
			mgrsDigits = "";
			mgrsText = "";
		}
		return err;
	}

	/**
	 * Convert location we received to a GRID format
	 * @param lat latitude in radians
	 * @param lon longitude in radians
	 * @return error code (0 if no error)
	 */
	public long convertGrid(double lat, double lon) {
		long err = 0L;
		err = gridConverter.convert(lat, lon, 5); 
		// Unlike convertMgrs, a failed grid conversion leaves the earlier grid fields as they
		// were.
		if (err == 0L) {
			gridName = gridConverter.getName();
			gridEasting = gridConverter.easting;
			gridNorthing = gridConverter.northing;
			gridBand = gridConverter.band;
			gridLetters = gridConverter.letters; 
		}
		return err;
	}

	/**
	 * convert location we received to UTM or UPS format
	 * @param lat latitude in radians
	 * @param lon longitude in radians
	 * @return error code (0 if no error)
	 */
	public long convertUtmOrUps(double lat, double lon) {
		// Latitudes south of 80° S or north of 84° N take the UPS branch, all others UTM; e.g. 85°
		// N is 1.4835 rad, above the 1.4661 rad bound.
		long err = 0L;

		// Convert to UTM if latitude is in the interval (80 south, 84 north)
		if ((lat < -80. * Math.PI / 180.0 || lat > 84. * Math.PI / 180.0)) {
			try {
				err = upsConverter.convert(lat, lon);
				if (err == 0L) {
					polar = true;
					final StringBuilder sb = new StringBuilder();
					// UPS text has no zone, so it starts with a space; any hemisphere other than
					// the North constant string gives S.
					sb.append(" ").append("com.valnozo.geo.const.North".equals(upsConverter.hemisphere) ? "N" : "S");
					sb.append(" ").append(upsConverter.easting).append("E");
					sb.append(" ").append(upsConverter.northing).append("N");
					utmCoordinates = sb.toString();
					utmLatitudeText = "";
					hemisphereLetter = ("com.valnozo.geo.const.North".equals(upsConverter.hemisphere) ? "N" : "S");
					sb.setLength(0);
					latitudeText = "";
					// As in the UTM branch, each text holds the other axis's value.
					eastingText = String.valueOf(upsConverter.northing);
					northingText = String.valueOf(upsConverter.easting);
				}
			} catch (Exception e) {
				// Any exception reports 1 here and 2 in the UTM branch, so the code tells which
				// converter failed.
				err = 1L;
			}
		} else {
			try {
				err = utmConverter.convert(lat, lon);
				if (err == 0L) {
					// Rounding is stored back into the shared converter so the long casts below
					// give the nearest metre, e.g. 500000.6 becomes 500001.
					utmConverter.easting  = Math.round(utmConverter.easting);
					utmConverter.northing = Math.round(utmConverter.northing);

					final StringBuilder sb = new StringBuilder();
					sb.append(utmConverter.zone);
					sb.append(" ").append("com.valnozo.geo.const.North".equals(utmConverter.hemisphere) ? "N" : "S");
					sb.append(" ").append((long)utmConverter.easting).append("E");
					sb.append(" ").append((long)utmConverter.northing).append("N");
					utmCoordinates = sb.toString();

					sb.setLength(0);
					sb.append(String.valueOf(utmConverter.zone));
					sb.append(gridConverter.formatDegrees(lat));
					utmLatitudeText = sb.toString();

					hemisphereLetter = ("com.valnozo.geo.const.North".equals(utmConverter.hemisphere) ? "N" : "S");
					sb.setLength(0);
					latitudeText = sb.append(gridConverter.formatDegrees(lat)).toString();
					// AddressView draws northingText under the easting title and eastingText under
					// the northing title, so each holds the other value.
					eastingText = String.valueOf((long)utmConverter.northing);
					northingText = String.valueOf((long)utmConverter.easting);
				}
			} catch (Exception e) {
				err = 2L;
			}

		}
		return err;
	}

	/**
	 * Takes degrees. Codes 0, 1 and 3 pick the display form; any other code leaves both display
	 * strings as they were but still updates the hemisphere labels. Always returns 0.
	 */
	public long setFormattedCoordinates(final double latitude, final double longitude, int format) {
		long err = 0L;

		// Set the latitude/longitude portion
		switch (format)
		{
		case 0:
			latitudeDisplay = formatDecimal(latitude);
			longitudeDisplay = formatDecimal(longitude);
			break;
		case 1:
			latitudeDisplay = formatDegreesMinutes(latitude);
			longitudeDisplay = formatDegreesMinutes(longitude);
			break;
		case 3:
			latitudeDisplay = formatDms(latitude);
			longitudeDisplay = formatDms(longitude);
			break;
		default:
			break;
		}

		// Zero, and -0.0 since it is not less than 0.0, counts as north here and as east below.
		if (latitude < 0.0)
			latitudeHemisphere = southLabel;
		else
			latitudeHemisphere = northLabel;

		if (longitude < 0.0)
			longitudeHemisphere = westLabel;
		else
			longitudeHemisphere = eastLabel;

		return err;
	}

	/**
	 * Drops the sign, which the hemisphere labels carry. For 12.765625: degrees 12, 60 × 0.765625
	 * = 45.9375 gives minutes 45, and 60 × 0.9375 gives seconds 56.25.
	 */
	private String formatDms(double coordinate) {
		double a = Math.abs(coordinate);
		final StringBuilder sb = new StringBuilder();
		int degrees = (int) Math.floor(a);
		int minutes = (int) Math.floor(60. * (a - degrees));
		float seconds = (float) (60.f * (60. * (a - degrees) - minutes));

		// Truncate seconds to 2 decimal places
		seconds = seconds * 100f;
		seconds = (int) seconds;
		seconds = seconds / 100f;

		sb.append(degrees).append("\u00b0").append(minutes).append("\'").append(seconds).append("\"");
		return sb.toString();
	}

	/**
	 * Minutes keep at most six decimals, cut in float precision. For 12.765625 the text 12°45.9375
	 * is ten characters, under the eleven-character cap that counts the degree sign, giving
	 * 12°45.9375'.
	 */
	private String formatDegreesMinutes(double coordinate) {
		double a = Math.abs(coordinate);
		final StringBuilder sb = new StringBuilder();

		int degrees = (int) Math.floor(a);
		float minutes = (float) (a - degrees) * 60.f;

		sb.append(degrees).append("\u00b0").append((long)(minutes*1000000f)/1000000f);
		final int posMinutes = 11;
		if (sb.length() > posMinutes) {
			sb.setLength(posMinutes);
		}
		sb.append("\'");

		return sb.toString();
	}

	private String formatDecimal(double coordinate)
	{
		double a = Math.abs(coordinate);
		final StringBuilder sb = new StringBuilder();

		// For 12.765625 the result is 12.765625°; a longer value such as 51.123456789012 is cut to
		// eleven characters, 51.12345678, and any zeros the cut exposes are stripped again.
		sb.append(BigDecimal.valueOf(a).toPlainString());
		// Remove unnecessary characters
		while (sb.length() > 0 && sb.charAt(sb.length()-1) == '0') {
			sb.setLength(sb.length() - 1);
		}
		final int posDecimals = 11;
		if (sb.length() > posDecimals) {
			sb.setLength(posDecimals);
		}
		while (sb.length() > 0 && sb.charAt(sb.length()-1) == '0') {
			sb.setLength(sb.length() - 1);
		}
		sb.append("\u00b0");

		return sb.toString();
	}
}
