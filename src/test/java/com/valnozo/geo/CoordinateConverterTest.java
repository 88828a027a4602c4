package com.valnozo.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The CN Tower, 43°38'33.24"N 79°23'13.7"W, lies at UTM zone 17, 630084 m east, 4833438 m north.
 */
public class CoordinateConverterTest {
	private static final double LAT = 43 + 38 / 60.0 + 33.24 / 3600.0;
	private static final double LON = -(79 + 23 / 60.0 + 13.7 / 3600.0);

	@Test
	public void knownPointAsDegreesUtmAndMgrs() {
		CoordinateConverter c = new CoordinateConverter();

		assertEquals(0L, c.convertCoordinates(LAT, LON, 0, 2));
		assertEquals("43\u00b038'33.24\"", c.latitudeDisplay);
		assertEquals("N", c.latitudeHemisphere);
		assertEquals("79\u00b023'13.7\"", c.longitudeDisplay);
		assertEquals("W", c.longitudeHemisphere);

		assertEquals(0L, c.convertCoordinates(LAT, LON, 0, 4));
		assertEquals("17T", c.utmLatitudeText);
		assertEquals("N", c.hemisphereLetter);
		// crossed, as AddressView draws them
		assertEquals(630084, Long.parseLong(c.northingText), 1);
		assertEquals(4833438, Long.parseLong(c.eastingText), 1);

		assertEquals(0L, c.convertCoordinates(LAT, LON, 0, 5));
		assertEquals("17T", c.mgrsGridZone);
		assertEquals("PJ", c.mgrsSquareId);
		assertEquals("17T PJ", c.mgrsText);
		assertEquals(30084, Integer.parseInt(c.mgrsDigits.split(" ")[0]), 1);
		assertEquals(33438, Integer.parseInt(c.mgrsDigits.split(" ")[1]), 1);
	}

	@Test
	public void decimalDegreesCloseToTheMeridian() {
		// a fix at the Royal Observatory, Greenwich, about nine metres west of the meridian
		CoordinateConverter c = new CoordinateConverter();
		assertEquals(0L, c.convertCoordinates(51.4779, -0.00012345678901, 0, 0));
		assertEquals("51.4779\u00b0", c.latitudeDisplay);
		assertEquals("0.000123456\u00b0", c.longitudeDisplay);
		assertEquals("W", c.longitudeHemisphere);
	}

	@Test
	public void polarLatitudesGoToUps() {
		CoordinateConverter c = new CoordinateConverter();
		// the north pole itself is the UPS origin
		assertEquals(0L, c.convertCoordinates(90.0, 0.0, 0, 4));
		assertEquals("N", c.hemisphereLetter);
		assertEquals("2000000", c.eastingText);
		assertEquals("2000000", c.northingText);
		// MGRS is given inside the UTM area only
		assertEquals(1L, c.convertCoordinates(-85.0, 10.0, 0, 5));
		assertEquals("", c.mgrsText);
	}

	@Test
	public void britishGridOfTheOrdnanceSurveyExample() {
		// the worked example of the Ordnance Survey guide: OSGB36 52°39'27.2531"N 1°43'4.5177"E
		// is 651409.903 E, 313177.270 N
		com.valnozo.lib.geo.GeoCoordConvertor c = new com.valnozo.lib.geo.GeoCoordConvertor();
		assertEquals(0L, c.toOSGB(Math.toRadians(52 + 39 / 60.0 + 27.2531 / 3600.0),
				Math.toRadians(1 + 43 / 60.0 + 4.5177 / 3600.0)));
		assertEquals("TG 51409 13177", c.osgbFull);
	}
}
