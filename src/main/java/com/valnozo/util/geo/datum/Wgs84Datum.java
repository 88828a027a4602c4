package com.valnozo.util.geo.datum;

import com.valnozo.util.geo.HelmertTransform;
import com.valnozo.util.geo.ellipsoid.Wgs84Ellipsoid;

/**
 * The identity Helmert transform of the World Geodetic System 1984.
 */
public class Wgs84Datum extends HelmertTransform {
	/**
	 * A transform to WGS 84 from WGS 84.
	 */
	public final static Wgs84Datum WGS84 = new Wgs84Datum();

	/**
	 * Creates a transform to WGS 84 from WGS 84.
	 */
	public Wgs84Datum() {
        this.name = "World Geodetic System 1984 (WGS84)";
        this.ellipsoid = Wgs84Ellipsoid.WGS84;
        this.dx = 0.0;
        this.dy = 0.0;
        this.dz = 0.0;
        this.ds = 1.0;
        this.rx = 0.0;
        this.ry = 0.0;
        this.rz = 0.0;
	}
}
