package com.valnozo.geo;

/**
 * Polar stereographic projection of the UPS system (scale 0.994 at the pole, false easting and
 * northing 2000 km), after Snyder's ellipsoidal formulas.
 */
public class UpsConverter {
	private static final double K0 = 0.994;
	private static final double FALSE_EN = 2000000.0;

	private final Ellipsoid ellipsoid;

	public String hemisphere = UtmConverter.NORTH;
	public long easting;
	public long northing;

	public UpsConverter(Ellipsoid ellipsoid) {
		this.ellipsoid = ellipsoid;
	}

	/**
	 * @param lat latitude in radians, north of 84°N or south of 80°S
	 * @param lon longitude in radians
	 * @return 0, or 1 for a latitude outside the polar caps
	 */
	public long convert(double lat, double lon) {
		final boolean north = lat > 0;
		if (Math.abs(Math.toDegrees(lat)) < (north ? 83.5 : 79.5))
			return 1L;
		final double e = ellipsoid.eccentricity;
		final double phi = north ? lat : -lat;
		final double esin = e * Math.sin(phi);
		final double t = Math.tan(Math.PI / 4.0 - phi / 2.0) / Math.pow((1.0 - esin) / (1.0 + esin), e / 2.0);
		final double rho = 2.0 * ellipsoid.semiMajorAxis * K0 * t
				/ Math.sqrt(Math.pow(1.0 + e, 1.0 + e) * Math.pow(1.0 - e, 1.0 - e));
		easting = Math.round(FALSE_EN + rho * Math.sin(lon));
		northing = Math.round(north ? FALSE_EN - rho * Math.cos(lon) : FALSE_EN + rho * Math.cos(lon));
		hemisphere = north ? UtmConverter.NORTH : UtmConverter.SOUTH;
		return 0L;
	}
}
