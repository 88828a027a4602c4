package fenronor.pd.service.util;

/**
 * A predicted destination with the hour it is expected at (-1 when any hour).
 */
public class PointAtHour {

    public final Point point;
    public final int hour;

    public PointAtHour(Point point, int hour) {
        this.point = point;
        this.hour = hour;
    }
}
