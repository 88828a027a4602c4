package fenronor.pd.service.util;

/**
 * A predicted destination, how it was found (its origin code), its parking count, and the runner-up point if any.
 */
public class PointAndOrig {

    public final Point point;
    public final int orig;
    public final int sum;
    public final Point alternative;

    public PointAndOrig(Point point, int orig, int sum, Point alternative) {
        this.point = point;
        this.orig = orig;
        this.sum = sum;
        this.alternative = alternative;
    }
}
