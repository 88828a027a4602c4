package com.valnozo.geo;

public class WGS84Ellipsoid extends Ellipsoid {
	public WGS84Ellipsoid() 	{
		// third parameter is the eccentricity squared, (a^2 - b^2)/a^2
		super(6378137, 6356752.3, 0.00669437999013);
	}
	public String toString() {
		return "WGS84";
	}
}
