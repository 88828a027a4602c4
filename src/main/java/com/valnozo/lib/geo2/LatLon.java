package com.valnozo.lib.geo2;

/**
 * A WGS84 latitude and longitude in degrees.
 */
public class LatLon {
   private final double latitude;
   private final double longitude;

   public LatLon(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
   }

   public double getLatitude() {
      return latitude;
   }

   public double getLongitude() {
      return longitude;
   }

   /**
    * The MGRS reference of this point to the metre; outside the UTM area an invalid reference.
    */
   public MGRSRef toMGRSRef() {
      return new MGRSRef(this);
   }
}
