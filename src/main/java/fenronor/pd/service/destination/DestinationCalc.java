/*
 * Keeps one process-wide predictor that groups parking locations into clusters, each with a weekly
 * histogram, and answers destination predictions from them. When the instance is first built, or
 * when a prediction is asked for while DestinationPersistency is empty, it fetches the account's
 * parking history from a server. It merges each parsed record into an in-memory cluster list by
 * nearest distance, smoothing the cluster centre, and then writes every cluster to the store. Live
 * events from addParkingEvent skip that list and are matched against the stored parking spots.
 * Predictions are handed to DestinationPrediction, and log and request strings are built at run
 * time by decodeString.
 */
package fenronor.pd.service.destination;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.persistency.DestinationPersistency;
import fenronor.pd.service.util.EncodingUtil;
import fenronor.pd.service.util.GeneralUtil;
import fenronor.pd.service.util.Point;
import fenronor.pd.service.util.PointAndOrig;
import fenronor.pd.service.util.PredictedCluster;
import fenronor.pd.service.util.ServerClient;

import android.content.Context;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton API class for the destination predictor utility
 */
public class DestinationCalc {
	private List<DestinationHistogram> histograms = null;
	/**
	 * Threshold compared with GeneralUtil.getAbsDistance: an event farther than this from every
	 * known centre starts a new cluster instead of joining the nearest one.
	 */
	public final int CLUSTER_LEVEL = 1000;
	/**
	 * Weight the old centre keeps when an event is merged, so each event pulls the centre 10%
	 * toward itself: an old lat of 32.0 and an event at 32.1 give 0.9*32.0 + 0.1*32.1 = 32.01.
	 */
	private final double decayFactor = 0.9;
	/**
	 * The first getInstance call fixes the account and triggers any load; once it is set, later
	 * calls return the same object whatever account they pass.
	 */
	private static DestinationCalc instance = null;
    private String account = null;

	/**
	 * histograms stays null unless the store is empty here, because only loadHistory allocates it;
	 * the merge and save helpers must not run before a load.
	 */
	private DestinationCalc(String account,Context context) {
        this.account = account;
        if(DestinationPersistency.getInstance(context).isEmpty()) {
            loadHistory(account, context);
        }
	}

	public static DestinationCalc getInstance(String account,Context context) {
		if (instance == null) {
			instance = new DestinationCalc(account,context);			
		}
        return instance;
	}

    /**
     * Starts a fresh cluster list on every call, so clusters from an earlier load are dropped.
     * When the server returns null, nothing is parsed or saved and only a debug log line is
     * written.
     */
    private void loadHistory(String account,Context context) {
        histograms = new ArrayList<DestinationHistogram>();
        String sFromServer = getParkingHistory(account);
        if (sFromServer != null) {
            parseHistory(sFromServer);
            saveHistograms(context);
        } else {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
                Log.i(decodeString(encodedStrings[64], mask & 0x15f, mask & 0x15f & 0x32),
                        decodeString(mask & 0x23, encodedStrings[31], encodedStrings[60]));
            }
        }
    }
	
	/*
	 * get parking behavior history for this user
	 */
	public String getParkingHistory(String account) {

		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decodeString(encodedStrings[64], mask & 0x15f, mask & 0x15f & 0x32),
					decodeString(mask & 0x2e, mask & 0x14b, mask & 0x15));
		}
		// get last destinations from server
		String sGet = decodeString(encodedStrings[13], mask & 0x1b, (mask & 0x1b) - 2);
		// The parameter name and account are joined and trimmed before EncodingUtil encodes them,
		// so leading and trailing spaces in the account are removed.
		String sGetPar = EncodingUtil.encodeString((decodeString(encodedStrings[31], encodedStrings[31] | 0x63,
				encodedStrings[146]) + account).trim());

		sGet += sGetPar;
		// The replacement runs on the whole request after concatenation, so any space left in the
		// encoded account part also becomes an underscore.
		sGet = sGet.replace(' ', '_');
		String sFromServer = ServerClient.getDataFromServer(sGet,
				decodeString(encodedStrings[64], mask & 0x39b, encodedStrings[15]),
				45000, true);

		return sFromServer;
	}
	
	/*
	 * parse the server's returned data
	 */
	private void parseHistory(String data) {
		
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decodeString(encodedStrings[64], mask & 0x15f, mask & 0x15f & 0x32),
					decodeString(mask & 0x25, mask & 0x34, mask & 0x15));
		}
		
		// The first split cuts the response into records, and the loop starts at 1, so the text
		// before the first separator is never parsed.
		String[] parkingData = data.split(decodeString(mask & 0x1a, (mask & 0x1a) + 3, encodedStrings[31]));
		for (int i = 1 ; i< parkingData.length; i++)
		{
			// Each record holds lat and lon as integers scaled by 1e6, then a type, then an
			// optional timestamp; a non-numeric lat or lon makes Integer.parseInt throw
			// NumberFormatException.
			String[] parkingEvent = parkingData[i].split(decodeString(mask & 0x1a, mask & 0x165, encodedStrings[31]));
			int lat = Integer.parseInt(parkingEvent[0]);
			int lon = Integer.parseInt(parkingEvent[1]);
			String type = parkingEvent[2];
			Timestamp currTime =  new Timestamp(System.currentTimeMillis());
			// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form and throws
			// IllegalArgumentException otherwise; records without a fourth field are dated with
			// the current time.
			if (parkingEvent.length >= 4)
				currTime = Timestamp.valueOf(parkingEvent[3]);
			// Only records whose type matches the decoded value are clustered; all other records
			// are skipped.
			if (type.equals(decodeString(mask & 0x25, mask & 0x3a0, encodedStrings[30]))) {
				mergeParkingEvent(lat, lon, currTime);
			}
		}		
	}
	
	/*
	 * merge new event with pre-computed clusters
	 */
	private void mergeParkingEvent(int lat, int lon, Timestamp recentEvent) {
		// Scaled integers become degrees here, for example 32085300 becomes 32.0853.
		Point p = new Point((double)lat/1E6, (double)lon/1E6);
		List<Point> points = toPoints();
		double minDist = Double.MAX_VALUE;
		double currDist;
		int clusterId = -1;
		// Linear nearest-centre search; index j also addresses histograms because toPoints builds
		// points in the same order.
		for (int j=0;j<points.size();j++) {
			currDist = GeneralUtil.getAbsDistance(p, points.get(j));
			if (currDist < minDist) {
				minDist = currDist;
				clusterId = j;
			}
		}
		// With no clusters yet, minDist stays Double.MAX_VALUE, so the first event always makes a
		// new cluster and clusterId -1 is never used.
		if (minDist > CLUSTER_LEVEL) {
			DestinationHistogram newHistogram = new DestinationHistogram((double)lat/1E6, (double)lon/1E6, recentEvent);
			histograms.add(newHistogram);
		}
		else {
			DestinationHistogram hist = histograms.get(clusterId);
			// The event is counted in its weekly bin before the centre moves.
			hist.update(recentEvent);
			
			/*
			 * apply exponential smoothing
			 */
			double newLat = decayFactor * hist.getLat() + (1 - decayFactor)*((double)lat)/1E6;
			double newLon = decayFactor * hist.getLon() + (1 - decayFactor)*((double)lon)/1E6;
			hist.setLat(newLat);
			hist.setLon(newLon);
			histograms.set(clusterId, hist);
		}
	}
	
	/*
	 * adds a parking event to the closest stored cluster,
	 * or stores a new cluster when none is close enough
	 */
	public void addParkingEvent(int lat, int lon, Timestamp eventTime, Context context) {
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decodeString(encodedStrings[64], mask & 0x15f, mask & 0x15f & 0x32),
					decodeString(mask & 0x14, mask & 0x386, encodedStrings[112]));
		}
		// A non-null time is copied, so later changes to the caller's Timestamp cannot change the
		// time stored in the histogram.
		if (eventTime == null) {
			eventTime =  new Timestamp(System.currentTimeMillis());
		} else {
			eventTime = new Timestamp(eventTime.getTime());
		}
		Point p = new Point((double)lat/1E6, (double)lon/1E6);

		DestinationPersistency destinations = DestinationPersistency.getInstance(context);
		// Matching here uses the spots already in the store, not the in-memory list filled by
		// loadHistory.
		List<Point> points = destinations.getParkingSpots();
		double minDist = Double.MAX_VALUE;
		double currDist;
		int clusterId = -1;
		for (int j=0;j<points.size();j++) {
			currDist = GeneralUtil.getAbsDistance(p, points.get(j));
			if (currDist < minDist) {
				minDist = currDist;
				clusterId = j;
			}
		}
		if (minDist > CLUSTER_LEVEL) {
			DestinationHistogram newHistogram = new DestinationHistogram((double)lat/1E6, (double)lon/1E6, eventTime);
			// The new cluster's histogram holds just this one event.
			destinations.addDestinationHistogram((double)lat/1E6, (double)lon/1E6, newHistogram.getParkingHistogram(), eventTime);
		}
		else {
			Point point= points.get(clusterId);
			DestinationHistogram hist = destinations.getDestinationHistogramFor(point.getLat(), point.getLon());
			// When the store has no histogram for the matched spot, the event is dropped without
			// being recorded.
			if (hist != null) {
				hist.update(eventTime);
				destinations.updateDestinationHistogram((double)lat/1E6, (double)lon/1E6, hist.getParkingHistogram(), eventTime);
			}
		}		
	}
	
	/*
	 * converts cluster info to data points
	 */
	private List<Point> toPoints() {
		// Order must match histograms so mergeParkingEvent can use a point index as a histogram
		// index.
		List<Point> points = new ArrayList<Point>();
		for (DestinationHistogram hist : histograms) {
			points.add(new Point(hist.getLat(), hist.getLon()));
		}		
		return points;
	}
	
	/*
	 * stores histograms to database
	 */
	private void saveHistograms(Context context) {
		// Adds every cluster in the list, and it is reached only from loadHistory.
		DestinationPersistency destinations = DestinationPersistency.getInstance(context);
		for (DestinationHistogram histogram : histograms) {
			destinations.addDestinationHistogram(histogram.getLat(), histogram.getLon(), histogram.getParkingHistogram(), histogram.getRecentParkingEvent());
		}
	}
	
    /**
     * Returns the predicted destinations close to the given time,
     * loading the parking history first when nothing is stored yet.
     */
    public List<PointAndOrig> getPredictedDestination(Timestamp eventTimestamp, Context context) {
    	
    	DestinationPersistency destinations = DestinationPersistency.getInstance(context);
    	// The load runs synchronously, including the server request, on the caller's thread before
    	// the prediction is computed.
    	if(destinations.isEmpty()) {
    		loadHistory(account,context);
    	}
    	
    	return DestinationPrediction.getClosePredictedDestination(eventTimestamp, context);
    }
    
    /**
     * Returns all predicted destinations for the given time,
     * loading the parking history first when nothing is stored yet.
     */
    public List<PredictedCluster> getAllPredictedDestinations(Timestamp eventTimestamp, Context context) {
    	
    	DestinationPersistency destinations = DestinationPersistency.getInstance(context);
    	if(destinations.isEmpty()) {
    		loadHistory(account,context);
    	}
    	
    	return DestinationPrediction.getAllPredictedDestinations(eventTimestamp, context);
    }

    public void updateDestinationHistogramAddress(Point dest, String address, Context context) {
    	DestinationPersistency destinations = DestinationPersistency.getInstance(context);
		// The address is stored against the destination's exact coordinates, so dest must carry
		// the stored centre values.
		destinations.updateDestinationHistogramAddress(dest.getLat(), dest.getLon(), address);
    }

    /**
     * Table read only by decodeString: each string is a start value followed by signed byte steps
     * between successive characters.
     */
    private final static byte[] encodedStrings = {89,97,28,42,17,17,-7,-6,-1,33,
                                                  14,1,-11,5,-13,19,-11,6,-1,-78, 
                                                  48,34,-13,-1,5,-6,17,-11,6,-1,
                                                  3,0,-68,80,-15,17,-7,-2,5,-7,
                                                  -71,69,17,-17,9,6,-84,84,-5,-79,
                                                  84,-12,-3,-69,72,1,10,1,-5,-8,
                                                  11,-17,12,-47,49,-2,-14,13,-53,33,
                                                  14,1,-11,5,-13,19,-11,6,-1,-30,
                                                  34,-13,-1,5,-6,17,-11,6,-1,30,
                                                  15,-84,68,-3,19,-19,-65,70,12,-3,
                                                  -2,-77,84,-12,-3,-69,83,-14,13,4,
                                                  -17,13,31,1,5,-9,-11,19,-15,-69,
                                                  80,-15,17,-7,-2,5,-7,-71,72,1,
                                                  10,1,-5,3,7,-53,55,-8,8,-65,
                                                  68,-14,13,4,-13,-6,2,14,-68,53,
                                                  -5,17,-66,66,-8,8,-49,49,-15,17,
                                                  -17,12,6,-54,19,14,2,-9,8,-84,
                                                  73,10,-83,78,7,-9,0};
    // Mask applied to the arguments passed to decodeString
    private static int mask = 255;

    // Decodes a string from encodedStrings as a running sum of the stored deltas
    private static String decodeString(int valueSeed, int indexSeed, int lengthSeed) {
        // indexSeed picks the table position just before the first step to read, lengthSeed plus 3
        // gives the character count, and 117 minus valueSeed gives the first character code.
        int index = 163 - indexSeed;
        int length = lengthSeed + 3;
        int value = 117 - valueSeed;
        byte[] encodedBuffer = encodedStrings;
        byte[] dBuffer = new byte[length];
        int last = length - 1;
        int pos;
        if (encodedBuffer == null) {
            pos = 0;
            value = last + value;
        } else {
            pos = 0;
        }
        // Each pass stores the current code and then adds the next table byte, so lengthSeed 2
        // yields 5 characters built from 4 steps.
        while (true) {
            dBuffer[pos] = (byte) value;
            index++;
            if (pos == last) {
                // The String(byte[], int) constructor puts each byte in the low 8 bits of a char
                // with a zero high byte; intern returns the shared canonical copy.
                return new String(dBuffer, 0).intern();
            }
            byte delta = encodedBuffer[index];
            pos++;
            value += delta;
        }
    }


}
