package com.valnozo.lib.geo;

import com.valnozo.geo.UtmConverter;

/**
 * UTM coordinates of a point on the given globe; the work is done by geo.UtmConverter.
 */
public class UTMCoordConverter {
    private final UtmConverter converter;

    public int Zone;
    public String Hemisphere = UtmConverter.NORTH;
    public double Easting;
    public double Northing;

    public UTMCoordConverter(SimpleGlobe globe) {
        converter = new UtmConverter(SimpleEllipsoidalGlobe.ellipsoidOf(globe));
    }

    /**
     * @param latitude radians
     * @param longitude radians
     * @return 0, or 1 outside the UTM area
     */
    public long convertGeodeticToUTM(double latitude, double longitude) {
        long err = converter.convert(latitude, longitude);
        if (err == 0L) {
            Zone = converter.zone;
            Hemisphere = converter.hemisphere;
            Easting = converter.easting;
            Northing = converter.northing;
        }
        return err;
    }
}
