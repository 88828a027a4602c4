package com.valnozo.lib.geo2;

/**
 * The base coordinate system, as defined in a notional sense. Specific instances might deviate, as expressed in 
 * Datum.
 */
public abstract class CoordinateSystem  {
   /**
    * May be null; the constructor stores whatever it is given.
    */
   protected Datum datum;

   protected CoordinateSystem(Datum datum) {
      super();
      this.datum = datum;
   }

   public Datum getDatum() {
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
