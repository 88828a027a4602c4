package com.valnozo.toolcore.location;

import android.location.Location;

import com.valnozo.toolcore.events2.ListenerList;

/**
 * Delivers one location update to each listener; the location is captured at construction, so
 * every listener sees the same object.
 */
class GPSLocationSensor$1 implements ListenerList.Visitor<GPSLocationSensor.LocationListener2> {
   final GPSLocationSensor this$0;
   final Location val$location;
   
   GPSLocationSensor$1(final GPSLocationSensor this$0, final Location val$location) {
      this.this$0 = this$0;
      this.val$location = val$location;
   }

   @Override
   public void accept(final GPSLocationSensor.LocationListener2 locationListener2) {
      locationListener2.onLocationChanged(this.val$location);
   }
}
