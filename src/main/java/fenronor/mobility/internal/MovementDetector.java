/*
 * Decides whether a location fix counts as movement: the first fix does, as does any fix over 10
 * seconds newer; otherwise it must lie over 3 metres away.
 */
package fenronor.mobility.internal;

import android.location.Location;

public final class MovementDetector {

   public final boolean isSignificantMove(Location location) {
      if (lastLocation == null) {
         lastLocation = location;
         return true;
      }
      try
      {
         if (location.getTime() - lastLocation.getTime() <= 10000)
         {
            return (lastLocation.distanceTo(location) > 3.0);
         }
         else
         {
            return true;
         }
      }
      finally
      {
         // Runs after either return, so the stored fix advances even when a move is judged
         // insignificant.
         lastLocation = location;
      }
   }

   private Location lastLocation;
}
