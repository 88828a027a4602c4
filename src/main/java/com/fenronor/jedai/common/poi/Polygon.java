package com.fenronor.jedai.common.poi;

import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Polygon class represents a vector of vertexes (points) that enclose a bounded area.
 * Construction of a polygon is through a builder pattern.
 *
 *  Note that each polygon has to have a minimum of three points.
 *  If it is not closed, it is automatically closed when built.
 */
public class Polygon implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Line> _sides;
    private final BoundingBox _boundingBox;

    /**
     * Latitude is stored as x and longitude as y, matching how Point coordinates are read
     * throughout this class.
     */
    private static class BoundingBox implements Serializable{

        private static final long serialVersionUID = 1L;
        public double xMax = Double.NEGATIVE_INFINITY;
        public double xMin = Double.NEGATIVE_INFINITY;
        public double yMax = Double.NEGATIVE_INFINITY;
        public double yMin = Double.NEGATIVE_INFINITY;

        /**
         * Default copy constructor
         *
         * @param bb Instance to be copied
         */
        public BoundingBox(final BoundingBox bb) {
            this.xMax = bb.xMax;
            this.xMin = bb.xMin;
            this.yMax = bb.yMax;
            this.yMin = bb.yMin;
        }

        public BoundingBox() {
        }
    }

    /**
     * Each vertex adds a side to the previous vertex, and build or close adds the side from the
     * last vertex back to the first.
     */
    public static class Builder {

        private List<Point> _vertexes;
        private List<Line> _sides;
        private BoundingBox _boundingBox;

        private boolean _firstPoint;
        private boolean _isClosed;

        public Builder() {
            this._vertexes = new ArrayList<Point>();
            this._sides = new ArrayList<Line>();
            this._boundingBox = null;
            this._firstPoint = true;
            this._isClosed = false;
        }


        private void updateBoundingBox(final Point point){

            // The first vertex sets all four bounds, replacing the negative-infinity defaults
            // before any comparison is made.
            if (this._firstPoint){
                this._boundingBox  = new BoundingBox();
                this._boundingBox.xMax = point.getLatitude();
                this._boundingBox.xMin = point.getLatitude();
                this._boundingBox.yMax = point.getLongitude();
                this._boundingBox.yMin = point.getLongitude();
                this._firstPoint = false;
            }
            else {
                if (point.getLatitude() > this._boundingBox.xMax)
                    this._boundingBox.xMax = point.getLatitude();
                else if (point.getLatitude() < this._boundingBox.xMin)
                    this._boundingBox.xMin = point.getLatitude();


                if (point.getLongitude() > this._boundingBox.yMax)
                    this._boundingBox.yMax = point.getLongitude();
                else if (point.getLongitude() < this._boundingBox.yMin)
                    this._boundingBox.yMin = point.getLongitude();
            }
        }

        /**
         * This function tests that the builder is in a valid state and can legally return a polygon.
         * Conditions checked:
         *      Minimum points is three.
         */
        private void validate(){
            // Fewer than three vertices cannot enclose an area, so build and close both refuse to
            // proceed.
            if (this._vertexes.size() < 3)
                throw new RuntimeException("Polygon must have at least 3 points");

        }

        /**
         * Add an additional vertex to the builder.
         * If the polygon is closed, it is reopened with a fresh vertex list.
         *
         * @param point The vertex to add.
         * @return A polygon builder.
         */
        public Builder addVertex(final Point point){
            // After close, the next vertex starts a new vertex list, so its sides link only to
            // vertices added after the close.
            if (this._isClosed) {
                // polygon was closed, so it needs to be reopened
                this._vertexes = new ArrayList<Point>();
                this._isClosed = false;
            }
            updateBoundingBox(point);
            this._vertexes.add(point);

            // A side needs two endpoints, so the first vertex adds none.
            if (this._vertexes.size() > 1){
                final Line side = new Line(this._vertexes.get(this._vertexes.size() - 2), point);
                this._sides.add(side);
            }

            return this;
        }

        /**
         * Runs add vertex on each point in the list.
         *
         * @param vArray The point list to add.
         * @return A polygon builder.
         */
        public Builder addVerticesArray(final List<Point> vArray){
            for (final Point v : vArray)
                this.addVertex(v);
            return this;
        }

        /**
         * Build the polygon.
         * This function validates the object and closes the polygon if it is not closed yet.
         *
         * @return The newly created polygon
         */
        public Polygon build(){
            this.validate();
            // A closed builder already has its closing side, so adding another here would
            // duplicate it.
            if (!this._isClosed){
                final Line side = new Line(this._vertexes.get(this._vertexes.size() - 1), this._vertexes.get(0));
                this._sides.add(side);
            }

            return new Polygon(this._sides, this._boundingBox);
        }

        /**
         * Close the polygon.
         * This function validates the object and closes the polygon.
         *
         * @return The polygon builder
         */
        public Builder close(){
            this.validate();
            final Line side = new Line(this._vertexes.get(this._vertexes.size() - 1), this._vertexes.get(0));
            this._sides.add(side);
            this._isClosed = true;

            return this;
        }

    }

    /**
     * Tests whether the point lies inside this polygon
     *
     * @param point testing point
     * @return true if point belongs to polygon
     */
    public boolean contains(Point point) {
    	
    	// Points outside the box are rejected before any side is tested.
    	if (!inBoundingBox(point))
    		return false;
    	
        // Counts how many sides the segment from an outside point to this point crosses; an odd
        // count means inside.
        Line ray = createRay(point);

        int num = 0;

        for (Line line : _sides) {
            if (intersect(ray, line))
                num++;
        }

        if (num % 2 == 1)
            return true;
        else
            return false;

    }


    /**
     * Helper function that creates a ray from the minimum x-y bound outside the polygon to the point.
     *
     * @param point The point in the test for being contained in the polygon.
     * @return A line segment
     */
    private Line createRay(Point point) {
        final double X_MAX =  this._boundingBox.xMax;
        final double X_MIN =  this._boundingBox.xMin;
        final double Y_MIN =  this._boundingBox.yMin;

        // Moves the start just outside the box, one hundredth of the latitude span below the
        // minimum. For example, a latitude span of 10 to 20 gives 0.1, so the start is (9.9,
        // yMin).
        final double epselon = (X_MAX-X_MIN)/100;
        final Point start = new Point(X_MIN-epselon,Y_MIN);
        return new Line(start,point);
    }

    private boolean inBoundingBox(final Point point){
        // The bounds are inclusive, so points on the box edge continue to the ray test.
        if(point.getLatitude() < this._boundingBox.xMin)
            return false;
        else if(point.getLatitude() > this._boundingBox.xMax)
            return false;
        else if(point.getLongitude() < this._boundingBox.yMin)
            return false;
        else if(point.getLongitude() > this._boundingBox.yMax)
            return false;

        return true;
    }
    


    /**
     * Tests whether the two line segments intersect
     *
     * @param l1 line #1
     * @param l2 line #2
     * @return true if the segments share an intersection point
     */
    private boolean intersect(Line l1, Line l2) {
        double a, b;
        Point v = null;

        // Sides are treated as y = a·x + b with latitude as x. A vertical side has no slope, so
        // its x is taken from its start point.
        if (l1.isVertical() == false && l2.isVertical() == false) //both lines are not vertical so calculate
        {
            // Equal slopes mean parallel or overlapping lines, and both count as no crossing.
            if ((l1.getA() - l2.getA()) == 0) //a1=a2 so there is no intersect
                return false;

            // Solves a1·x + b1 = a2·x + b2 for x, then takes y from the second line.
            a = (l2.getB() - l1.getB()) / (l1.getA() - l2.getA());
            b = l2.getA() * a + l2.getB();
            v = new Point(a, b);
        } else if (l1.isVertical() == true && l2.isVertical() == false) {

            a = l1.getStart().getLatitude();
            b = l2.getA() * a + l2.getB();
            v = new Point(a, b);
        } else if (l1.isVertical() == false && l2.isVertical() == true) {
            a = l2.getStart().getLatitude();
            b = l1.getA() * a + l1.getB();
            v = new Point(a, b);
        } else {
            // Two vertical lines are parallel and are counted as not crossing.
            return false;
        }


        // The lines meet at v, but the segments cross only when v lies within both of them.
        if (l2.isInside(v) && l1.isInside(v)) {
            return true;
        }

        return false;
    }

    /**
     * @return the sides
     */
    public List<Line> getSides() {
        return this._sides;
    }


    /**
     * Private constructor.
     *
     * @param sides The polygon sides
     * @param boundingBox The polygon bounding box
     */
    private Polygon(final List<Line> sides, final BoundingBox boundingBox){
        this._sides = sides;
        this._boundingBox = boundingBox;
    }

    /**
     * Copy constructor
     *
     * @param p Instance to be copied
     */
    public Polygon(final Polygon p)	{
        // The bounding box is copied into a new object, while the side list is a new list holding
        // the same Line objects.
        this._boundingBox = new BoundingBox(p._boundingBox);
        this._sides = new ArrayList<Line>(p._sides);
    }

    /**
     * Creates a new polygon builder
     */
    public static Polygon.Builder Builder(){
        return new Polygon.Builder();
    }

    public boolean contains(final Location loc) {
        // A null location is reported as not contained.
        if(loc==null)
            return false ;
        else
            return contains(new Point(loc.getLatitude(),loc.getLongitude())) ;
    }
}
