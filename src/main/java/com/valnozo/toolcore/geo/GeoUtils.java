/*
 * Tests whether a microdegree point lies inside a polygon given as an array of vertices. It first
 * checks the point against the vertices' bounding rectangle, then uses even-odd ray casting. It
 * also holds the sixteen compass point names.
 */
package com.valnozo.toolcore.geo;

import com.valnozo.toolcore.location.GeoPoint;

public class GeoUtils {
	
	
	/**
	 * Needs at least one vertex, since polygon[0] seeds the bounds; vertices are joined in array
	 * order, and the last one closes back to the first.
	 */
	public static boolean contains(GeoPoint point, GeoPoint polygon[]) {
		double minx = polygon[0].lonE6;
		double maxx = polygon[0].lonE6;
		double miny = polygon[0].latE6;
		double maxy = polygon[0].latE6;

		for (int i = 1; i < polygon.length; i++) {
			GeoPoint q = polygon[i];
			minx = Math.min(q.lonE6, minx);
			maxx = Math.max(q.lonE6, maxx);
			miny = Math.min(q.latE6, miny);
			maxy = Math.max(q.latE6, maxy);
		}

		// quick reject outside the polygon's bounds
		if (point.lonE6 < minx || point.lonE6 > maxx || point.latE6 < miny
				|| point.latE6 > maxy) {
			return false;
		}

		// ray casting: toggle on every edge crossed by a ray from the point
		boolean inside = false;
		for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
			// The division is only reached when the two vertex latitudes lie on opposite sides of
			// the point, so they differ and the divisor is never zero; the right side is the
			// edge's longitude at the point's latitude.
			if ((polygon[i].latE6 > point.latE6) != (polygon[j].latE6 > point.latE6)
					&& point.lonE6 < (double) (polygon[j].lonE6 - polygon[i].lonE6)
							* (point.latE6 - polygon[i].latE6)
							/ (polygon[j].latE6 - polygon[i].latE6)
							+ polygon[i].lonE6) {
				inside = !inside;
			}
		}
		return inside;
	}	

	/**
	 * Ordered clockwise from north in 22.5-degree steps, so index 4 is E and index 8 is S.
	 */
	protected static final String compassPoints[] = {"N","NNE","NE","ENE","E","ESE","SE","SSE",
													"S","SSW","SW","WSW","W","WNW","NW","NNW"};
}
