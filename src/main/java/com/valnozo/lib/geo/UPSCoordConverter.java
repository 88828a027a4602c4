package com.valnozo.lib.geo;

import com.valnozo.geo.UpsConverter;
import com.valnozo.geo.UtmConverter;

/**
 * UPS coordinates of a polar point on the given globe; the work is done by geo.UpsConverter.
 */
public class UPSCoordConverter {
    private final UpsConverter converter;

    public String Hemisphere = UtmConverter.NORTH;
    public long Easting;
    public long Northing;

    public UPSCoordConverter(SimpleGlobe globe) {
        converter = new UpsConverter(SimpleEllipsoidalGlobe.ellipsoidOf(globe));
    }

    public long convertGeodeticToUPS(double latitude, double longitude) {
        long err = converter.convert(latitude, longitude);
        if (err == 0L) {
            Hemisphere = converter.hemisphere;
            Easting = converter.easting;
            Northing = converter.northing;
        }
        return err;
    }
}
