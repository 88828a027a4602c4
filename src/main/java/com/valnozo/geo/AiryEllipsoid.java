/*
 * Passes the Airy ellipsoid's axes and third parameter to Ellipsoid.
 */
package com.valnozo.geo;

public class AiryEllipsoid extends Ellipsoid {
	public AiryEllipsoid() 	{
		super(6377563.396, 6356256.910, 0.0033408506414970775);
	}
	public String toString() {
		return "Airy";
	}
}
