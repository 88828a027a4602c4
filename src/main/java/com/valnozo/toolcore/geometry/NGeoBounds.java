package com.valnozo.toolcore.geometry;

import android.location.Location;

import com.valnozo.toolcore.location.GeoPoint;
import com.valnozo.toolcore.utils.ConstGeo;

/**
 * The edges are copied out as plain doubles so inBounds needs no point lookups.
 */
public class NGeoBounds {
    public final GeoPoint topLeft;
    public final GeoPoint bottomRight;
    
       
    // bounding box
    public final double top;
    public final double left; 
    public final double right; 
    public final double bottom;

    public NGeoBounds(GeoPoint tl, GeoPoint br) {
    	// Copies of the points are stored, so later changes to the caller's points do not move the
    	// box.
    	topLeft = new GeoPoint(tl);
    	bottomRight = new GeoPoint(br);
        top = tl.getLatitude();
        left = tl.getLongitude();
        right = br.getLongitude();
        bottom = br.getLatitude();
    }

    
    /**
     * The argument order is north, east, south, west, which differs from the field order.
     */
    public NGeoBounds(double north, double east, double south, double west) {
        topLeft = new GeoPoint(north, west);
        bottomRight = new GeoPoint(south, east);

        
        top = north;
        left = west;
        right = east;
        bottom = south;
    }

    
    /**
     * Builds a box reaching the given distance in meters around pt on a sphere of radius 6378137
     * m; e.g. 6378 m gives about 0.001 rad, near 0.057 degrees of latitude.
     */
    public NGeoBounds(GeoPoint pt, float distance) {
    	double angle, minLat, maxLat, minLon, maxLon; 
        // degrees to radians
        final double radLat = pt.getLatitude() * 0.01745329238474369;
        final double radLon = pt.getLongitude() * 0.01745329238474369;
        // distance in meters to angle, using Earth radius in meters
        final double radDist = distance / 6378137.0f;

        minLat = radLat - radDist;
        maxLat = radLat + radDist;

        if ((minLat > ConstGeo.MIN_LAT) && (maxLat < ConstGeo.MAX_LAT)) {
        	// GeoPoint is not near the pole of the sphere
            angle = Math.asin(Math.sin(radDist) / Math.cos(radLat));
            minLon = radLon - angle;
            // A range crossing the antimeridian cannot be held by one left/right pair, so it
            // widens to every longitude.
            maxLon = radLon + angle;
            if (minLon < ConstGeo.MIN_LON || maxLon > ConstGeo.MAX_LON) {
                minLon = ConstGeo.MIN_LON;
                maxLon = ConstGeo.MAX_LON;
            }
        } else {
            // When a pole is inside the circle, every longitude is included and latitude is
            // clamped.
            minLat = Math.max(minLat, ConstGeo.MIN_LAT);
            maxLat = Math.min(maxLat, ConstGeo.MAX_LAT);
            minLon = ConstGeo.MIN_LON;
            maxLon = ConstGeo.MAX_LON;
        }

        // radians to degrees
        top = maxLat * 57.295780181884766;
        left = minLon * 57.295780181884766;
        right = maxLon * 57.295780181884766;
        bottom = minLat * 57.295780181884766;
        
        topLeft = new GeoPoint(top, left);
        bottomRight = new GeoPoint(bottom, right);
        
    }

    
	public boolean inBounds(Location loc) {
		double  lat = loc.getLatitude(), lon = loc.getLongitude();
		// The edges are inclusive, and there is no antimeridian handling.
		return lat <= top && lat >= bottom && lon >= left && lon <= right;
	}    
    
	/** Return the north-latitude, in decimal degrees */
    public double north() {
        return top;
    }

    
    /** Return the west-longitude, in decimal degrees */
    public double west() {
        return left;
    }
    
    
    /** Return the east-longitude, in decimal degrees */
    public double east() {
        return right;
    }
    
    
    /** Return the south-latitude, in decimal degrees */
    public double south() {
        return bottom;
    }
    
}
