/*
 * Scores candidate POIs against a location off the main thread. The constructor captures the fix,
 * the POI list and a callback. doInBackground builds a map from POI to a fraction of 20, and
 * onPostExecute passes that map with the fix time to the callback on the UI thread.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.api.common.Point;
import fenronor.pd.service.api.poi.POI;

import android.location.Location;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PoiScoreTask extends AsyncTask
{
   public PoiScoreTask(EmptyHolder owner, Location location, ArrayList pois, ScoreCallback callback)
   {
      this.owner = owner;
      this.location = location;
      this.pois = pois;
      this.callback = callback;
   }

   public interface ScoreCallback
   {
      void onResult(Map<POI,Float> pairs, long time);
   }

   // Scores each POI by how many of 16 points on the accuracy circle fall inside it,
   // plus 4 if the fix itself is inside, out of a maximum of 20.
   @Override
   protected final Object doInBackground(Object[] params)
   {
      Location l = location;
      List<POI> poi = pois;
      Map<POI, Float> scores = new HashMap<POI, Float>();
      double numberOfPoints = 16.0d;
      // Equals π/8, so the 16 samples step 22.5 degrees apart and cover the full circle once.
      double granular = 0.39269908169872414d;
      float accuracy = l.getAccuracy();
      double latitude = l.getLatitude();
      double longitude = l.getLongitude();
      // Turns accuracy in metres into an offset added directly to latitude and longitude; for
      // example, 50 m gives 0.05 × 0.0090437 ≈ 0.000452, and the same offset is used on both axes.
      double distance = (accuracy / 1000.0F) * 0.0090437173295711d;

      for (POI p : poi)
      {
         int hits = 0;
         for (int i = 0; i < numberOfPoints; i++)
         {
            double rad = i * granular;
            double testLat = latitude + distance * Math.cos(rad);
            double testLng = longitude + distance * Math.sin(rad);
            if (p.getPolygon().contains(new Point(testLat, testLng)))
            {
               hits += 1;
            }
         }
         if (p.getPolygon().contains(new Point(l.getLatitude(), l.getLongitude())))
         {
            hits += 4;
         }
         // POIs with no hits are left out of the map rather than stored with a score of 0.
         if (hits != 0)
         {
            // For example, 8 ring hits plus the fix inside gives 12 / 20 = 0.6.
            scores.put(p, hits / (float) (numberOfPoints + 4.0d));
         }
      }

      return scores;
   }

   @Override
   protected final void onPostExecute(Object result)
   {
      Map scores = (Map)result;
      super.onPostExecute(scores);
      // Reports the fix's own timestamp, not the time scoring finished.
      callback.onResult(scores, location.getTime());
   }

   private EmptyHolder owner;

   private Location location;

   private ArrayList<POI> pois;

   private ScoreCallback callback;
}
