package com.valnozo.lib.geo2;

import com.valnozo.util.geo.HelmertTransform;

/**
 * The base coordinate system, as defined in a notional sense. Specific instances might deviate, as expressed in 
 * Datum.
 */
public abstract class CoordinateSystem  {
   /**
    * May be null; the constructor stores whatever it is given.
    */
   protected HelmertTransform datum;

   protected CoordinateSystem(HelmertTransform datum) {
      super();
      this.datum = datum;
   }

   public HelmertTransform getDatum() {
      return datum;
   }

   public abstract LatLon toLatLng();

   /**
    * get() returns +1 or -1, a sign multiplier for the hemisphere.
    */
   public static enum NorthSouth {
      North(1), South(-1);
      private int val;
      NorthSouth(int value) {val = value;}
      public int get() {return val;}
   }

   public static enum EastWest {
      East(1), West(-1);
      private int val;
      EastWest(int value) {val = value;}
      public int get() {return val;}
   }
}
