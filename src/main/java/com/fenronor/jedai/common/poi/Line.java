package com.fenronor.jedai.common.poi;

/**
 * A segment between two points, seen as y = a·x + b with latitude as x and longitude as y (the
 * way {@link Polygon} reads points).
 */
public class Line {

    private final Point mStart;
    private final Point mEnd;
    private final double mA;
    private final double mB;
    private final boolean mVertical;

    public Line(Point start, Point end) {
        mStart = start;
        mEnd = end;
        double dx = end.getLatitude() - start.getLatitude();
        mVertical = dx == 0;
        mA = mVertical ? Double.NaN : (end.getLongitude() - start.getLongitude()) / dx;
        mB = mVertical ? Double.NaN : start.getLongitude() - mA * start.getLatitude();
    }

    public Point getStart() {
        return mStart;
    }

    /** Slope; NaN for a vertical line. */
    public double getA() {
        return mA;
    }

    /** Intercept; NaN for a vertical line. */
    public double getB() {
        return mB;
    }

    public boolean isVertical() {
        return mVertical;
    }

    /**
     * Whether a point on this line's extension lies within the segment's bounds.
     */
    public boolean isInside(Point point) {
        double minX = Math.min(mStart.getLatitude(), mEnd.getLatitude());
        double maxX = Math.max(mStart.getLatitude(), mEnd.getLatitude());
        double minY = Math.min(mStart.getLongitude(), mEnd.getLongitude());
        double maxY = Math.max(mStart.getLongitude(), mEnd.getLongitude());
        return point.getLatitude() >= minX && point.getLatitude() <= maxX
                && point.getLongitude() >= minY && point.getLongitude() <= maxY;
    }
}
