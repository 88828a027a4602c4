package fenronor.pd.service.util;

public class Point {

    public double Lat;
    public double Long;

    public Point() {
    }

    public Point(double lat, double lon) {
        this.Lat = lat;
        this.Long = lon;
    }

    public double getLat() {
        return Lat;
    }

    public double getLon() {
        return Long;
    }
}
