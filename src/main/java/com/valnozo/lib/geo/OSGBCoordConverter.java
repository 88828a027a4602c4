package com.valnozo.lib.geo;

/**
 * British National Grid references: WGS84 points are first moved to the OSGB36 datum by the
 * Ordnance Survey's seven-parameter Helmert transformation, then projected by transverse Mercator on
 * the Airy ellipsoid (true origin 49°N 2°W, scale 0.9996012717, false origin 400 km E, -100 km N),
 * following "A guide to coordinate systems in Great Britain".
 */
public class OSGBCoordConverter {
    private static final double F0 = 0.9996012717;
    private static final double LAT0 = Math.toRadians(49.0);
    private static final double LON0 = Math.toRadians(-2.0);
    private static final double E0 = 400000.0;
    private static final double N0 = -100000.0;

    // WGS84 to OSGB36: translations in metres, scale in ppm, rotations in arc seconds
    private static final double TX = -446.448, TY = 125.157, TZ = -542.060;
    private static final double S = 20.4894;
    private static final double RX = -0.1502, RY = -0.2470, RZ = -0.8421;

    private final SimpleGlobe airy = new GlobeAiry();
    private final SimpleGlobe wgs84 = new GlobeWGS84();

    public String GZD = "";
    public String easting = "";
    public String northing = "";
    private String text = "";

    LatLonHeight convertWGS84toOSGB36(LatLonHeight point) {
        double[] xyz = toCartesian(point.latitude.radians, point.longitude.radians, point.height, wgs84);
        double s = S * 1e-6;
        double rx = Math.toRadians(RX / 3600.0), ry = Math.toRadians(RY / 3600.0), rz = Math.toRadians(RZ / 3600.0);
        double x = TX + (1 + s) * xyz[0] - rz * xyz[1] + ry * xyz[2];
        double y = TY + rz * xyz[0] + (1 + s) * xyz[1] - rx * xyz[2];
        double z = TZ - ry * xyz[0] + rx * xyz[1] + (1 + s) * xyz[2];

        double a = airy.getEquatorialRadius(), b = airy.getPolarRadius();
        double e2 = (a * a - b * b) / (a * a);
        double p = Math.sqrt(x * x + y * y);
        double lat = Math.atan2(z, p * (1 - e2));
        double nu = a;
        for (int i = 0; i < 10; i++) {
            nu = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
            lat = Math.atan2(z + e2 * nu * Math.sin(lat), p);
        }
        double lon = Math.atan2(y, x);
        double h = p / Math.cos(lat) - nu;
        return new LatLonHeight(Math.toDegrees(lat), Math.toDegrees(lon), h);
    }

    private static double[] toCartesian(double lat, double lon, double h, SimpleGlobe globe) {
        double a = globe.getEquatorialRadius(), b = globe.getPolarRadius();
        double e2 = (a * a - b * b) / (a * a);
        double nu = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        return new double[] { (nu + h) * Math.cos(lat) * Math.cos(lon), (nu + h) * Math.cos(lat) * Math.sin(lon),
                ((1 - e2) * nu + h) * Math.sin(lat) };
    }

    /**
     * @param latitude OSGB36 radians
     * @param longitude OSGB36 radians
     * @param precision digits of easting and northing within the 100 km square, 1 to 5
     * @return 0, or 1 outside the grid
     */
    public long convertGeodeticToOSGB(double latitude, double longitude, int precision) {
        double a = airy.getEquatorialRadius(), b = airy.getPolarRadius();
        double e2 = (a * a - b * b) / (a * a);
        double n = (a - b) / (a + b), n2 = n * n, n3 = n2 * n;
        double sin = Math.sin(latitude), cos = Math.cos(latitude), tan = Math.tan(latitude);
        double nu = a * F0 / Math.sqrt(1 - e2 * sin * sin);
        double rho = a * F0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double eta2 = nu / rho - 1;
        double dLat = latitude - LAT0, sLat = latitude + LAT0;
        double m = b * F0 * ((1 + n + 1.25 * n2 + 1.25 * n3) * dLat
                - (3 * n + 3 * n2 + 2.625 * n3) * Math.sin(dLat) * Math.cos(sLat)
                + (1.875 * n2 + 1.875 * n3) * Math.sin(2 * dLat) * Math.cos(2 * sLat)
                - (35.0 / 24.0) * n3 * Math.sin(3 * dLat) * Math.cos(3 * sLat));
        double cos3 = cos * cos * cos, cos5 = cos3 * cos * cos, tan2 = tan * tan, tan4 = tan2 * tan2;
        double i = m + N0;
        double ii = nu / 2 * sin * cos;
        double iii = nu / 24 * sin * cos3 * (5 - tan2 + 9 * eta2);
        double iiia = nu / 720 * sin * cos5 * (61 - 58 * tan2 + tan4);
        double iv = nu * cos;
        double v = nu / 6 * cos3 * (nu / rho - tan2);
        double vi = nu / 120 * cos5 * (5 - 18 * tan2 + tan4 + 14 * eta2 - 58 * tan2 * eta2);
        double dl = longitude - LON0, dl2 = dl * dl;
        double north = i + ii * dl2 + iii * dl2 * dl2 + iiia * dl2 * dl2 * dl2;
        double east = E0 + iv * dl + v * dl2 * dl + vi * dl2 * dl2 * dl;
        if (east < 0 || east >= 700000 || north < 0 || north >= 1300000)
            return 1L;

        int e100k = (int) Math.floor(east / 100000), n100k = (int) Math.floor(north / 100000);
        int l1 = (19 - n100k) - (19 - n100k) % 5 + (e100k + 10) / 5;
        int l2 = ((19 - n100k) * 5) % 25 + e100k % 5;
        // the letter I is not used
        if (l1 > 7) l1++;
        if (l2 > 7) l2++;
        GZD = "" + (char) ('A' + l1) + (char) ('A' + l2);
        int divisor = (int) Math.pow(10, 5 - precision);
        String format = "%0" + precision + "d";
        easting = String.format(format, (long) Math.floor(east % 100000) / divisor);
        northing = String.format(format, (long) Math.floor(north % 100000) / divisor);
        text = GZD + " " + easting + " " + northing;
        return 0L;
    }

    public String getOSGBString() {
        return text;
    }
}
