package com.valnozo.toolcore.geo;

import android.location.Location;

import com.valnozo.toolcore.location.GeoPoint;
import com.valnozo.toolcore.util.GeoLimits;

public class BoundingBox{
	
	private GeoPoint[]	corners		= null;

	/** Constructs a box from two opposite corners, in degrees. */
	public BoundingBox(double lat1, double lon1, double lat2, double lon2) {
		this.the_north = Math.max(lat1, lat2);
		this.the_west =Math.min(lon2, lon1) ;
		this.the_east =Math.max(lon1, lon2);
		this.the_south = Math.min(lat2, lat1);
		

		this.northWest = new GeoPoint(the_north, the_west);
		this.southEast = new GeoPoint(the_south, the_east);	
	}
	
	/**
	 * Construct a bounding box, based on central latitude longitude point.
	 * @param lat latitude of the center, degrees
	 * @param lon longitude of the center, degrees
	 * @param width_m distance from the center to each side of the box, in meters
	 */
	
	public BoundingBox(double lat, double lon, float width_m) {
		

	    // Degrees to radians; the constant is pi/180 in single precision.
	    double latitude   = (lat *  0.01745329238474369);
	    double longitude  = (lon * 0.01745329238474369);
	    // Distance on the sphere divided by the equatorial radius gives the angle at the center,
	    // e.g. 6378 m gives about 0.001 rad.
	    double angular_radius = width_m/A; // angular radius in radians
	    double min_lat = latitude - angular_radius;
	    double max_lat = latitude + angular_radius;
	    double min_lon, max_lon;
	    // Longitude spread is only finite when neither pole lies within the radius; otherwise
	    // cos(latitude) heads to zero.
	    if (min_lat > GeoLimits.min_lat_r && max_lat < GeoLimits.max_lat_r)
	    {
	        // Longitude half-width widens with latitude: at 60 degrees, 0.001 rad becomes about
	        // 0.002 rad.
	        double delta_lon = Math.asin(Math.sin(angular_radius) / Math.cos(latitude));
	        min_lon = longitude - delta_lon;
	        // A range crossing the antimeridian cannot be held by one west/east pair, so it
	        // widens to every longitude.
	        max_lon = longitude + delta_lon;
	        if (min_lon < GeoLimits.min_lon_r || max_lon > GeoLimits.max_lon_r) {
	            min_lon = GeoLimits.min_lon_r;
	            max_lon = GeoLimits.max_lon_r;
	        }
	    } else // a pole is within the distance
	    {
	        min_lat = Math.max(min_lat, GeoLimits.min_lat_r);
	        max_lat = Math.min(max_lat, GeoLimits.max_lat_r);
	        // With a pole inside, every longitude is covered.
	        min_lon = GeoLimits.min_lon_r;
	        max_lon = GeoLimits.max_lon_r;
	    }
	    
		// radians to degrees
		this.the_north = (max_lat *  57.29578018188476562);
		this.the_west  = (min_lon * 57.29578018188476562);
		this.the_east  = (max_lon * 57.29578018188476562);
		this.the_south = (min_lat * 57.29578018188476562);
		this.northWest = new GeoPoint(the_north, the_west);
		this.southEast = new GeoPoint(the_south, the_east);
	}
	
    /** Semi-major axis of geodetic ellipsoid, in meters (radius at equator) */     
    static private final double A = 6378137.0;

    public final double the_north;
    public final double the_south;
    public final double the_west;
    public final double the_east;
    
    /** North-west corner, where lat is maximum and lon is minimum */         
    public final GeoPoint northWest;
    /** South-east corner, where lat is minimum and lon is maximum */             
    public final GeoPoint southEast;

	/**
	 * @param location
	 *            Point
	 * @return true if this box contains <code>location</code>
	 */
	public boolean contains(Location  location) {
    	// GeoPoint truncates to microdegrees, so points within a microdegree of an edge can flip.
    	GeoPoint p = new GeoPoint(location);
		return GeoUtils.contains(p, getCorners());
	}

	/**
	 * @return true if this box contains the point <code>lat</code>, <code>lon</code>
	 */
	public boolean contains(double lat, double lon) {
		GeoPoint p = new GeoPoint(lat, lon);
		return GeoUtils.contains(p, getCorners());
	}

	/** Returns half of the larger side of the box, in meters
	 * 
	 * @return */
	public double getRadius() {
	    // Degrees to meters at about 111321 m per degree; longitude spans shrink by the cosine of
	    // the middle latitude.
	    double hypotenuse = Math.max(Math.abs(the_north - the_south), Math.abs(the_east - the_west) * Math.cos(Math.toRadians(the_south + (the_north - the_south) / (double) 2))) * 111321f;
	    return hypotenuse / (double) 2;
	}

	public GeoPoint[] getCorners() {
		// Built once and cached; the array is shared with callers, so writing into it changes
		// later contains() results.
		if (corners == null) {
			corners = new GeoPoint[4];
			corners[0] = new GeoPoint(the_north, the_west);
			corners[1] = new GeoPoint(the_north, the_east);
			corners[2] = new GeoPoint(the_south, the_east);
			corners[3] = new GeoPoint(the_south, the_west);
		}
		return corners;
	}
	
	/**
	 * Constructs a box from two opposite corners, in microdegrees.
	 */

	public BoundingBox(long lat1E6, long lon1E6, long lat2E6, long lon2E6) {
		double lat1=(double) lat1E6 * 1E-6, 
			   lat2=(double) lat2E6  * 1E-6, 
			   lon2=(double) lon2E6 * 1E-6, 
			   lon1=(double) lon1E6 * 1E-6;
		
		
		this.the_north = Math.max(lat1, lat2);
		this.the_west = Math.min(lon2, lon1);
		this.the_east = Math.max(lon1, lon2);
		this.the_south = Math.min(lat2, lat1);

		this.northWest = new GeoPoint(the_north, the_west);
		this.southEast = new GeoPoint(the_south, the_east);
	}
	
	public String toString(){
		return String.format("(%f, %f - %f, %f)", the_west, the_north, the_east, the_south);
	}
	
	/** Constructs a box given its north-west and south-east corners
	 * 
	 * @param nw
	 *            north-west corner
	 * @param es
	 *            south-east corner */
	public BoundingBox(GeoPoint nw, GeoPoint es) {
		// Unlike the other constructors, the corners are not reordered; the caller must pass a
		// true north-west and south-east.
		this.northWest = new GeoPoint(nw);
		this.southEast = new GeoPoint(es);
		
		the_north = nw.getLatitude();
		the_west  = nw.getLongitude();
		
		the_east  = es.getLongitude();
		the_south = es.getLatitude();
	}

	/**
	 * Scales the box symmetrically around its center
	 * @param coeff scale factor
	 * @return the scaled box
	 */
	public BoundingBox expand(float coeff) {
		double w=Math.abs(the_north - the_south);
		double h=Math.abs(the_west - the_east);
		
		// Here w is the latitude extent and h the longitude extent, the reverse of
		// getWidth/getHeight.
		double clat=w/2+the_south;
		double clon=h/2+the_west;
		w*=(0.5 * coeff);
		h*=(0.5 * coeff);

		// The constructor reorders corners, so a negative coeff still yields a valid box.
		return new BoundingBox(clat + w, clon + h, clat - w, clon - h);
	}
	
	public double getWidth(){
		return Math.abs(the_east - the_west);
	}

	public double getHeight() {
		return Math.abs(the_north - the_south);
	}
	
	public Location getCenter(){
		Location result = new Location("");
		result.setLatitude(the_south + getHeight()/2);
		result.setLongitude(the_west + getWidth()/2);
		
		return result;
	}

	/**
	 * Construct a bounding box around a location.
	 * @param location center of the bounding box
	 * @param radius distance from the center to each side of the box, in meters
	 */
	public BoundingBox(Location location, float radius) {
		this(location.getLatitude(), location.getLongitude(), radius);
	}

}
