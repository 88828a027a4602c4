package com.valnozo.geo;

/**
 * Transverse Mercator projection into the UTM zones (scale 0.9996, false easting 500 km, false
 * northing 10000 km south of the equator), with the Norway and Svalbard zone exceptions. The
 * series are those of Snyder's "Map Projections: A Working Manual", accurate to well below a metre
 * inside a zone.
 */
public class UtmConverter {
	public static final String NORTH = "com.valnozo.geo.const.North";
	public static final String SOUTH = "com.valnozo.geo.const.South";

	private static final double K0 = 0.9996;
	private static final double MIN_LAT = Math.toRadians(-80.5);
	private static final double MAX_LAT = Math.toRadians(84.5);

	private final Ellipsoid ellipsoid;

	public int zone;
	public String hemisphere = NORTH;
	public double easting;
	public double northing;

	public UtmConverter(Ellipsoid ellipsoid) {
		this.ellipsoid = ellipsoid;
	}

	/**
	 * @param lat latitude in radians
	 * @param lon longitude in radians
	 * @return 0, or 1 for a latitude outside the UTM area
	 */
	public long convert(double lat, double lon) {
		if (lat < MIN_LAT || lat > MAX_LAT)
			return 1L;
		double lonDeg = Math.toDegrees(lon);
		while (lonDeg >= 180.0) lonDeg -= 360.0;
		while (lonDeg < -180.0) lonDeg += 360.0;
		zone = zoneOf(Math.toDegrees(lat), lonDeg);
		double centralMeridian = Math.toRadians((zone - 1) * 6 - 180 + 3);
		project(lat, Math.toRadians(lonDeg) - centralMeridian);
		easting += 500000.0;
		hemisphere = lat < 0 ? SOUTH : NORTH;
		if (lat < 0)
			northing += 10000000.0;
		return 0L;
	}

	static int zoneOf(double latDeg, double lonDeg) {
		int zone = (int) Math.floor((lonDeg + 180.0) / 6.0) + 1;
		if (zone > 60) zone = 60;
		// Norway: zone 32 is widened to 3°E between 56°N and 64°N
		if (latDeg >= 56.0 && latDeg < 64.0 && lonDeg >= 3.0 && lonDeg < 12.0)
			zone = 32;
		// Svalbard: zones 31, 33, 35 and 37 are widened between 72°N and 84°N
		if (latDeg >= 72.0 && latDeg < 84.0) {
			if (lonDeg >= 0.0 && lonDeg < 9.0) zone = 31;
			else if (lonDeg >= 9.0 && lonDeg < 21.0) zone = 33;
			else if (lonDeg >= 21.0 && lonDeg < 33.0) zone = 35;
			else if (lonDeg >= 33.0 && lonDeg < 42.0) zone = 37;
		}
		return zone;
	}

	private void project(double lat, double dLon) {
		final double a = ellipsoid.semiMajorAxis;
		final double e2 = ellipsoid.eccentricitySquared;
		final double e4 = e2 * e2;
		final double e6 = e4 * e2;
		final double ep2 = e2 / (1.0 - e2);

		final double sin = Math.sin(lat);
		final double cos = Math.cos(lat);
		final double tan = Math.tan(lat);

		final double n = a / Math.sqrt(1.0 - e2 * sin * sin);
		final double t = tan * tan;
		final double c = ep2 * cos * cos;
		final double aa = cos * dLon;
		final double m = a * ((1.0 - e2 / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0) * lat
				- (3.0 * e2 / 8.0 + 3.0 * e4 / 32.0 + 45.0 * e6 / 1024.0) * Math.sin(2.0 * lat)
				+ (15.0 * e4 / 256.0 + 45.0 * e6 / 1024.0) * Math.sin(4.0 * lat)
				- (35.0 * e6 / 3072.0) * Math.sin(6.0 * lat));

		final double a2 = aa * aa;
		final double a3 = a2 * aa;
		final double a4 = a3 * aa;
		final double a5 = a4 * aa;
		final double a6 = a5 * aa;

		easting = K0 * n * (aa + (1.0 - t + c) * a3 / 6.0
				+ (5.0 - 18.0 * t + t * t + 72.0 * c - 58.0 * ep2) * a5 / 120.0);
		northing = K0 * (m + n * tan * (a2 / 2.0 + (5.0 - t + 9.0 * c + 4.0 * c * c) * a4 / 24.0
				+ (61.0 - 58.0 * t + t * t + 600.0 * c - 330.0 * ep2) * a6 / 720.0));
	}
}
