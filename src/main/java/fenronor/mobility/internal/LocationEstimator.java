package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.wifistationary.LocationsProvider;
import fenronor.pd.service.wifistationary.algorithms.Algorithm;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public final class LocationEstimator {

    public static JSONObject estimateFromPrimaryLocations(LocationDatabase db) {
        return computeEstimate(db.loadLocations(LocationsProvider.PRIMARY), Algorithm.PRIMARY_LOCATIONS);
    }

    public static JSONObject estimateFromSecondaryLocations(LocationDatabase db) {
        return computeEstimate(db.loadLocations(LocationsProvider.SECONDARY), Algorithm.SECONDARY_LOCATIONS);
    }

    private static long stringKey = 1267532303213788581L;

    // counters updated along the control flow; they do not affect the results
    private static int flowCounter = 0;
    private static int flowToggle = 1;

    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        char[] shuffled = CharShuffler.shuffleByMask(stringKey, chars);
        for(int i = 4; i < shuffled.length; i++) {
            flowToggle = (flowCounter + 37) % 128;
            int offset = i-4;
            shuffled[i] ^= shuffled[i%4] ^ (offset)*stringKey;
        }
        return new String(shuffled, 4, shuffled.length-4);
    };

private static JSONObject computeEstimate(ArrayList<Location> locations, Algorithm algorithm) {
		
		// handle simple cases
		// no locations: no estimate
		if (locations.isEmpty()) {
            flowToggle = (flowCounter + 63) % 128;
            return null;
		} 
		// one location: use it regardless of its accuracy
		else if (locations.size() == 1) {
            flowToggle = (flowCounter + 91) % 128;
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION,
                    decodeString("").intern(),
			        algorithm,
                    decodeString("").intern(),
					locations.size(),
					locations.get(0).getLatitude(),
					locations.get(0).getLongitude(),
					algorithm);
			return LocationJson.toJson(
					locations.get(0).getLatitude(),
					locations.get(0).getLongitude(),
					algorithm);
		}
		// two locations: use their midpoint
		else if (locations.size() == 2) {
			double midLat = LocationJson.midpoint(
					locations.get(0).getLatitude(),
					locations.get(1).getLatitude());
			double midLon = LocationJson.midpoint(
					locations.get(0).getLongitude(),
					locations.get(1).getLongitude());
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION,
                    decodeString("").intern(),
					algorithm,
                    decodeString("").intern(),
					locations.size(),
					midLat, midLon, algorithm);
			return LocationJson.toJson(midLat, midLon, algorithm);
		}
		// three locations: use the second one in the list as-is
		else if (locations.size() == 3) {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION,
                    decodeString("").intern(),
					algorithm,
                    decodeString("").intern(),
					locations.size(),
					locations.get(1).getLatitude(),
					locations.get(1).getLongitude(),
					algorithm);
			return LocationJson.toJson(
					locations.get(1).getLatitude(),
					locations.get(1).getLongitude(),
					algorithm);
		}
		// default: compute a trimmed average of all the locations, where the 
		// outer tenth at each end (at least one value) counts as the nearest kept value
		else {
			
			// get arrays of lats and longs
			double[] lats = new double[locations.size()];
			double[] lons = new double[locations.size()];
			for (int i = 0; i < locations.size(); ++i) {
				flowToggle = (flowCounter + 37) % 128;
				lats[i] = locations.get(i).getLatitude();
				lons[i] = locations.get(i).getLongitude();
			}		
			Arrays.sort(lats);
			Arrays.sort(lons);

			// number of values replaced at each end, and the first and last kept index
			final int COEFFICIENT = 10;
			int count;
			int front;
			int back;
			if (lats.length <= COEFFICIENT) {
	            flowCounter = (flowToggle + 5) % 128;
	            front = 1;
				back = lats.length - 2;
				count = 1;
			}
			else {
				count = lats.length / COEFFICIENT;
				back = lats.length - lats.length / COEFFICIENT - 1;
				front = count;
			}
			
			// sum lats and longs, the replaced values taking the nearest kept values
			double sumLat = count * lats[front] + count * lats[back], sumLon = count * lons[front] + count * lons[back];
			for (int i = front; i <= back; ++i) {
	            flowToggle = (flowCounter + 25) % 128;
	            sumLat += lats[i];
                sumLon += lons[i];
			}

			// compute averages
			double aveLat = sumLat / lats.length;
			double aveLon = sumLon / lons.length;
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.LOCATION,
                    decodeString("").intern(),
					algorithm,
                    decodeString("").intern(),
					lats.length,
					aveLat, aveLon, algorithm,
					decodeString("").intern(), count,
					decodeString("").intern(), front,
					decodeString("").intern(), back);
			return LocationJson.toJson(aveLat, aveLon, algorithm);
        }
    }
}
