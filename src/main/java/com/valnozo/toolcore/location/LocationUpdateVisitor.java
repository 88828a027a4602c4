/*
 * Delivers one location fix to GPS listeners: a ListenerList calls accept for each listener it
 * visits, and accept hands the stored Location to that listener's onLocationChanged.
 */
package com.valnozo.toolcore.location;

import android.location.Location;

import com.valnozo.toolcore.events2.ListenerList;

class LocationUpdateVisitor implements ListenerList.Visitor<GPSLocationSensor.LocationListener2> {
   final GPSLocationSensor sensor;
   final Location location;
   
   LocationUpdateVisitor(final GPSLocationSensor sensor, final Location location) {
      this.sensor = sensor;
      this.location = location;
   }

   @Override
   public void accept(final GPSLocationSensor.LocationListener2 locationListener2) {
      locationListener2.onLocationChanged(this.location);
   }
}
