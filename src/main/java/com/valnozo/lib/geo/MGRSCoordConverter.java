package com.valnozo.lib.geo;

import com.valnozo.geo.MgrsConverter;

/**
 * MGRS references (the globe's ellipsoid, UTM area) split into grid zone, square letters, easting
 * and northing.
 */
public class MGRSCoordConverter {
    private static final String BAND_LETTERS = "CDEFGHJKLMNPQRSTUVWX";
    private final MgrsConverter converter;

    public String GZD = "";
    public String square = "";
    public String easting = "";
    public String northing = "";

    public MGRSCoordConverter(SimpleGlobe globe) {
        converter = new MgrsConverter(SimpleEllipsoidalGlobe.ellipsoidOf(globe));
    }

    /**
     * @param latitude radians
     * @param longitude radians
     * @param precision digits of easting and northing, 1 to 5
     * @return 0, or 1 outside the UTM area
     */
    public long convertGeodeticToMGRS(double latitude, double longitude, int precision) {
        long err = converter.convert(latitude, longitude, precision);
        if (err == 0L) {
            GZD = converter.getGridZone();
            square = converter.squareId;
            easting = converter.easting;
            northing = converter.northing;
        }
        return err;
    }

    public String getMGRSString() {
        return converter.text + " " + converter.digits;
    }

    /**
     * The latitude band letter of a latitude in radians.
     */
    public char getLatitudeBandLetter(double latitude) {
        int index = (int) Math.floor((Math.toDegrees(latitude) + 80.0) / 8.0);
        return BAND_LETTERS.charAt(Math.max(0, Math.min(BAND_LETTERS.length() - 1, index)));
    }
}
