package fenronor.pd.service.api.common;

/**
 * A place in degrees, read as getLat/getLon by the mobility SDK; it is the POI polygons' point too.
 */
public class Point extends com.fenronor.jedai.common.poi.Point {

    private static final long serialVersionUID = 1L;

    /** No place known. */
    public Point() {
        this(-1000.0D, -1000.0D);
    }

    public Point(double lat, double lon) {
        super(lat, lon);
    }

    public double getLat() {
        return getLatitude();
    }

    public double getLon() {
        return getLongitude();
    }
}
