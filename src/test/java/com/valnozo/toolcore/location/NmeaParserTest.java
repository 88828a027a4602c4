package com.valnozo.toolcore.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * NMEA sentences as the GPS provider receives them, parsed into fixes.
 */
public class NmeaParserTest {
	private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n";
	private static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n";

	@Test
	public void ggaAndRmcSentencesGiveTheFix() throws Exception {
		NmeaSentence sentence = NmeaParser.parse(GGA);
		assertEquals(0, sentence.getFieldCount());
		GgaSentence gga = (GgaSentence) sentence;
		assertEquals(48.1173, gga.latitude, 1e-4);
		assertEquals(11.516667, gga.longitude, 1e-6);
		assertEquals(8, gga.satellites);
		assertEquals(545.4, gga.altitude, 1e-9);
		assertTrue(gga.hasGeoidHeight);
		assertEquals(46.9, gga.geoidHeight, 1e-9);
		assertEquals(12, gga.time.hourOfDay);

		RmcSentence rmc = (RmcSentence) NmeaParser.parse(RMC);
		assertTrue(rmc.valid);
		// 22.4 knots in m/s
		assertEquals(11.523, rmc.speed, 1e-3);
		assertEquals(84.4, rmc.course, 1e-9);

		GgaSentence light = (GgaSentence) NMEAParserLight.parse(GGA);
		assertEquals(46.9, light.geoidHeight, 1e-9);
	}

	@Test
	public void corruptedSentenceIsRejected() {
		try {
			NmeaParser.parse(GGA.replace("545.4", "545.5"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void gsvSentenceMissingSatellitesIsRejected() {
		// the first of three sentences for eleven satellites in view carries four of them
		GsvSentence gsv = (GsvSentence) NmeaParser.parse("$GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00*74\r\n");
		assertEquals(1, gsv.messageNumber);
		assertEquals(11, gsv.satelliteCount);
		// two satellites announced, one given
		try {
			new GsvSentence("GP", Arrays.asList("1", "1", "02", "03", "03", "111", "00"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
