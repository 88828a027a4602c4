/*
 * Predicts where the user is likely to park next, from per-location parking histograms loaded
 * through the DestinationPersistency singleton. Each histogram holds 168 hour-of-week counts, a
 * coordinate and the time of its most recent parking event. Each of the three public methods reads
 * fresh lists from persistence, ranks them by totals or by hour windows, and turns the leading
 * entries into result objects. The private helpers build clusters, test for staleness and reorder
 * tied candidates by their rank in the overall list. decodeString builds the log tags and messages
 * from a static delta table and is used only when the logcat debug bit is set.
 */
package fenronor.pd.service.destination;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.persistency.DestinationPersistency;
import fenronor.pd.service.util.ParkingSpot;
import fenronor.pd.service.util.Point;
import fenronor.pd.service.util.PointAndOrig;
import fenronor.pd.service.util.PointAtHour;
import fenronor.pd.service.util.PredictedCluster;

import android.content.Context;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DestinationPrediction {
	/**
	 * WEEK and DAY are computed in int arithmetic and fit within int range, while MONTH and YEAR
	 * exceed it and so need the long literal; MONTH (30 days in milliseconds) is the staleness
	 * threshold used below.
	 */
	public static final long WEEK = 1000*3600*24*7;
	public static final long MONTH = 1000L*3600*24*30;
	public static final long YEAR = 1000L*3600*24*365;
	public static final long DAY = 1000*3600*24;
	
	/**
	 * Returns at most one PointAndOrig, because each path adds at most once: code 0 for a single
	 * best location, -3 for a tie (carrying the runner-up), -2 for a stale best replaced by the
	 * top weekday entry (carrying the stale point), -1 when no location has counts in the window.
	 * A null time means the wall clock.
	 */
	public static List<PointAndOrig> getClosePredictedDestination(Timestamp currentTime, Context context) {
		List<PointAndOrig> predictedDestinations = new ArrayList<PointAndOrig>();
		
		List<ParkingSpot> tieList = new ArrayList<ParkingSpot>();
		Timestamp timeNow;
		if (currentTime == null)
			timeNow = new Timestamp(System.currentTimeMillis());
		else {
			timeNow = new Timestamp(currentTime.getTime());
		}
		
		// Timestamp.getDay counts from Sunday as 0, so the 1..5 checks below cover Monday through
		// Friday, the days of the weekday histograms.
		int dTime = timeNow.getDay();
		int hTime = timeNow.getHours();
		DestinationPersistency dlp = DestinationPersistency.getInstance(context);
		// Ranked by total count, descending, so a lower index means a more popular location; the
		// tie-breaking below relies on this order.
		List<DestinationHistogram> histogramAll4000All = dlp.getDestinationHistogramAll();
		
		List<DestinationHistogram> histogram4000Five = dlp.getDestinationHistogramWeekDays();
		
		Collections.sort(histogramAll4000All, new Comparator<DestinationHistogram> () {
			public int compare(DestinationHistogram value1, DestinationHistogram value2) {
				return (value1.histogramSum() > value2.histogramSum() ? -1 :
					(value1.histogramSum() < value2.histogramSum() ? 1 : 0));
			}
		});
		
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			// Logs the sizes of both lists, only when the debug bit is set.
			final String TAG = decodeString(-encodedStrings[28], encodedStrings[69], encodedStrings[12]);
			Log.i(TAG, decodeString(88, 65, encodedStrings[37])+histogramAll4000All.size()+decodeString(decodeOffset | 0x20, encodedStrings[12], -encodedStrings[30])+histogram4000Five.size());
		}
		
		 
		int totalSum = 0;
		for (int i = 0; i < histogramAll4000All.size(); i++) {
			totalSum +=  histogramAll4000All.get(i).histogramSum();
		}
		int average = totalSum / 168 * 3;
		
		// hour-of-week slots wrap around after 167
		int ITarget = dTime * 24 + hTime;
		if (ITarget > 167) {
			ITarget -=  167;
			ITarget--;
		}
		int ITarget1 = dTime * 24 + hTime + 1;
		if (ITarget1 > 167) {
			ITarget1 -=  167;
			ITarget1--;
		}
		int ITarget2 = dTime * 24 + hTime + 2;
		if (ITarget2 > 167) {
			ITarget2 -=  167;
			ITarget2--;
		}
		
		// The window end wraps past midnight: hour 22 gives abs(0) = 0 and hour 23 gives 1;
		// otherwise it is hour + 2.
		int hTargetEnd = (hTime + 2 > 23) ? (Math.abs(22 - hTime)) : (hTime + 2);
		// Only on days 1..5 is the weekday list ranked for this hour window. On other days it
		// keeps the persistence order and is never read.
		if (dTime >= 1 && dTime <=5) {
			Collections.sort(histogram4000Five, new Comparator<DestinationHistogram> () {
				public int compare(DestinationHistogram value1, DestinationHistogram value2) {
					return ( value1.histogramWeekDaySum(hTime, hTargetEnd) > value2.histogramWeekDaySum(hTime, hTargetEnd) ? -1 :
						( value1.histogramWeekDaySum(hTime, hTargetEnd) < value2.histogramWeekDaySum(hTime, hTargetEnd) ? 1 : 0));
				}
			});
		}
		
		Timestamp checkTime = new Timestamp(System.currentTimeMillis());
		int sumMax = 0;
		// Finds the largest three-slot sum across all locations. Because sumMax starts at 0, it
		// stays 0 when every location has empty slots in the window.
		for (int i = 0; i < histogramAll4000All.size(); i++) {
			int currentSum =  histogramAll4000All.get(i).getParkingHistogram()[ITarget] + histogramAll4000All.get(i).getParkingHistogram()[ITarget1] + histogramAll4000All.get(i).getParkingHistogram()[ITarget2];
			if (currentSum >= sumMax)
				sumMax = currentSum;
		}
		if (sumMax != 0) {
			for (int i = 0; i < histogramAll4000All.size(); i++) {
				int currentSum =  histogramAll4000All.get(i).getParkingHistogram()[ITarget] + histogramAll4000All.get(i).getParkingHistogram()[ITarget1] + histogramAll4000All.get(i).getParkingHistogram()[ITarget2];
				if (currentSum == sumMax) {
					// Every location that reaches the maximum goes into the tie list along with
					// its most recent parking time.
					tieList.add(new ParkingSpot(new Point(histogramAll4000All.get(i).getLat(), histogramAll4000All.get(i).getLon()), histogramAll4000All.get(i).getRecentParkingEvent()));
				}
			}
			if (tieList.size() > 1) {
				// Orders tied spots by their index in the total-ranked list. Example: ties at
				// overall ranks 4 and 1 become rank 1 first, rank 4 second.
				tieList = sortSpotsByIndex(histogramAll4000All, tieList);
				// Staleness is measured against the wall clock captured in checkTime, not against
				// the currentTime argument.
				if ( checkTime.getTime() - tieList.get(0).recentParking.getTime() > MONTH) {
						if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
							final String TAG = decodeString(-encodedStrings[28], encodedStrings[69], encodedStrings[12]);
							Log.i(TAG, decodeString(76, encodedStrings[45] - 1, encodedStrings[55])+tieList.get(0).point.getLat()+decodeString(48, encodedStrings[12], encodedStrings[27])+tieList.get(0).point.getLon()+decodeString(101, encodedStrings[12], encodedStrings[27])+tieList.get(0).recentParking.toString());
							Log.i(TAG, decodeString(encodedStrings[12], encodedStrings[12] | 0x54, encodedStrings[55])+checkTime.toString()+decodeString(54, encodedStrings[12], -encodedStrings[23])+(checkTime.getTime() - tieList.get(0).recentParking.getTime()));
						}
						// The weekday fallback needs a non-empty list and a day in 1..5. Otherwise
						// the result is empty.
						if (histogram4000Five.size() > 0 && dTime >= 1 && dTime <=5)
							predictedDestinations.add(new PointAndOrig(new Point(histogram4000Five.get(0).getLat(), histogram4000Five.get(0).getLon()),-2,histogram4000Five.get(0).histogramSum(),tieList.get(0).point));
						return predictedDestinations;
				}
				// With no stale winner, the top tie is returned with code -3, the window sum, and
				// the second tie as the alternative point.
				predictedDestinations.add(new PointAndOrig(tieList.get(0).point, -3, sumMax, tieList.get(1).point));
				return predictedDestinations;
			} 
			else if (tieList.size() == 1) {
				long nowTimeL = checkTime.getTime();
				long baseTimeL = tieList.get(0).recentParking.getTime();
				if (nowTimeL - baseTimeL > MONTH) {
						if (histogram4000Five.size() > 0 && dTime >= 1 && dTime <=5)
							predictedDestinations.add(new PointAndOrig(new Point(histogram4000Five.get(0).getLat(), histogram4000Five.get(0).getLon()),-2,histogram4000Five.get(0).histogramSum(),tieList.get(0).point));
						return predictedDestinations;
				}
				// A single winner that is recent enough gets code 0 and no alternative.
				predictedDestinations.add(new PointAndOrig(tieList.get(0).point, 0, sumMax, null));
			}
		} else {
			// No location has counts in the window, so the top weekday entry is offered with code
			// -1. On weekends nothing is added.
			if (histogram4000Five.size() > 0 && dTime >= 1 && dTime <=5) 
				predictedDestinations.add(new PointAndOrig(new Point(histogram4000Five.get(0).getLat(), histogram4000Five.get(0).getLon()),-1,histogram4000Five.get(0).histogramSum(),null));
		}
		return predictedDestinations;
	}
	
	/**
	 * Builds a candidate list: up to six CANDIDATE clusters ranked over the slots from one hour
	 * before now to two hours ahead, then five weekday groups of up to six on days 1..5, or one
	 * all-week group of up to six on other days. Each weekday list is loaded separately so that
	 * each can be sorted by its own key.
	 */
	public static List<PredictedCluster> getAllPredictedDestinations(Timestamp currentTime, Context context) {
		List<PredictedCluster> predictedDestinations = new ArrayList<PredictedCluster>();
		Timestamp timeNow;
		if (currentTime == null)
			timeNow = new Timestamp(System.currentTimeMillis());
		else {
			timeNow = new Timestamp(currentTime.getTime());
		}
		
		int dTime = timeNow.getDay();
		int hTime = timeNow.getHours();
		DestinationPersistency dlp = DestinationPersistency.getInstance(context);
		
		List<DestinationHistogram> histogramAll4000All = dlp.getDestinationHistogramAll();
		List<DestinationHistogram> histogramAll4000All2 = dlp.getDestinationHistogramAll();
		
		List<DestinationHistogram> histogram4000Five = dlp.getDestinationHistogramWeekDays();
		List<DestinationHistogram> histogram4000Bulk = dlp.getDestinationHistogramWeekDays();
		List<DestinationHistogram> histogram4000Early = dlp.getDestinationHistogramWeekDays();
		List<DestinationHistogram> histogram4000Late = dlp.getDestinationHistogramWeekDays();
		
		Collections.sort(histogramAll4000All, new Comparator<DestinationHistogram> () {
			public int compare(DestinationHistogram value1, DestinationHistogram value2) {
				return (value1.histogramSum() > value2.histogramSum() ? -1 :
					(value1.histogramSum() < value2.histogramSum() ? 1 : 0));
			}
		});
		
		// Example: at 10:00 the window runs from 9 to 12. At 00:00 the start wraps to 23, and at
		// 23:00 the end wraps to 1.
		int endTime = (hTime + 2 > 23) ? (Math.abs(22 - hTime)) : (hTime + 2);
		int startTime = (hTime - 1 < 0) ? (23) : (hTime - 1);
		if (dTime >= 1 && dTime <=5)
		{
			// Here the weekday list is ranked by total count, unlike the hour-window ranking in
			// getClosePredictedDestination.
			Collections.sort(histogram4000Five, new Comparator<DestinationHistogram> () {
				public int compare(DestinationHistogram value1, DestinationHistogram value2) {
					return (value1.histogramSum() > value2.histogramSum() ? -1 :
						(value1.histogramSum() < value2.histogramSum() ? 1 : 0));
				}
			});
			
			Collections.sort(histogram4000Early, new Comparator<DestinationHistogram> () {
				public int compare(DestinationHistogram value1, DestinationHistogram value2) {
					return (value1.histogramWeekDaySum(5, 11) > value2.histogramWeekDaySum(5, 11) ? -1 :
						(value1.histogramWeekDaySum(5, 11) < value2.histogramWeekDaySum(5, 11) ? 1 : 0));
				}
			});
			
			Collections.sort(histogram4000Late, new Comparator<DestinationHistogram> () {
				public int compare(DestinationHistogram value1, DestinationHistogram value2) {
					return ( value1.histogramWeekDaySum(12, 23) > value2.histogramWeekDaySum(12, 23) ? -1 :
						( value1.histogramWeekDaySum(12, 23) < value2.histogramWeekDaySum(12, 23) ? 1 : 0));
				}
			});
			
			// Bulk holds the entries most popular in the window around the current hour, and Early
			// and Late hold the entries most popular in the morning (5..11) and the afternoon and
			// evening (12..23).
			Collections.sort(histogram4000Bulk, new Comparator<DestinationHistogram> () {
				public int compare(DestinationHistogram value1, DestinationHistogram value2) {
					return ( value1.histogramWeekDaySum(startTime, endTime) > value2.histogramWeekDaySum(startTime, endTime) ? -1 :
						( value1.histogramWeekDaySum(startTime, endTime) < value2.histogramWeekDaySum(startTime, endTime) ? 1 : 0));
				}
			});
		}
		
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			final String TAG = decodeString(-encodedStrings[28], encodedStrings[69], encodedStrings[12]);
			Log.i(TAG, decodeString(88, 65, encodedStrings[37])+histogramAll4000All.size()+decodeString(decodeOffset | 0x20, encodedStrings[12], -encodedStrings[30])+histogram4000Five.size());
		}
		
		int totalSum2 = 0;
		for (int i = 0; i < histogramAll4000All.size(); i++) {
			totalSum2 +=  histogramAll4000All.get(i).histogramSum();
		}
		int average2 = totalSum2 / 168 * 3;
		
		// hour-of-week slots wrap around after 167
		int IPrepare = dTime * 24 + hTime -1;
		if (IPrepare > 167) {
			IPrepare -=  167;
			IPrepare--;
		}
		if (IPrepare < 0) {
			IPrepare = 0;
		}
		
		int ILongTarget = dTime * 24 + hTime;
		if (ILongTarget > 167) {
			ILongTarget -=  167;
			ILongTarget--;
		}
		int ILongTarget1 = dTime * 24 + hTime + 1;
		if (ILongTarget1 > 167) {
			ILongTarget1 -=  167;
			ILongTarget1--;
		}
		int ILongTarget2 = dTime * 24 + hTime + 2;
		if (ILongTarget2 > 167) {
			ILongTarget2 -=  167;
			ILongTarget2--;
		}
		
		// The anonymous Comparator can capture only effectively final locals, and IPrepare and
		// ILongTarget2 are reassigned above, so final copies are taken.
		final int prepareSlot = IPrepare;
		final int longTargetSlot = ILongTarget2;
		Collections.sort(histogramAll4000All2, new Comparator<DestinationHistogram> () {
			public int compare(DestinationHistogram value1, DestinationHistogram value2) {
				return ( value1.histogramSum(prepareSlot, longTargetSlot) > value2.histogramSum(prepareSlot, longTargetSlot) ? -1 :
					( value1.histogramSum(prepareSlot, longTargetSlot) < value2.histogramSum(prepareSlot, longTargetSlot) ? 1 : 0));
			}
		});
		
		// 1st slot
		for (int i = 0; i < Math.min(histogramAll4000All2.size(), 6); i++) {
			// Each candidate's count is the same prepare-to-target sum that ranked it, and isLong
			// flags a last parking older than MONTH.
			DestinationHistogram currentDestInfo = histogramAll4000All2.get(i);
			boolean isLong = isStaleHistogram(currentDestInfo);
			int totalHist = currentDestInfo.histogramSum(IPrepare, ILongTarget2);
			predictedDestinations.add(new PredictedCluster(new Point(currentDestInfo.getLat(), currentDestInfo.getLon()), totalHist, PredictedCluster.CANDIDATE, isLong, currentDestInfo.getRecentParkingEvent(), currentDestInfo.getAddress()));
		}
		
		boolean acrossMidDay = true;
		if (hTime > 11 && hTime <= 23)
			acrossMidDay = false;
		if (dTime >= 1 && dTime <=5) {
			predictedDestinations.addAll(collectWeekdayClusters(acrossMidDay, histogramAll4000All, 
					histogram4000Five, histogram4000Bulk, histogram4000Early, histogram4000Late, startTime, endTime));
		} else {
			predictedDestinations.addAll(collectAllDayClusters(histogramAll4000All));
		}
		
		return predictedDestinations;
	}
	
	/**
	 * Concatenates up to six clusters from each list in a fixed order: spot, morning, evening,
	 * weekdays, whole week. A location can appear in several groups, since no duplicate check is
	 * done here.
	 */
	private static List<PredictedCluster> collectWeekdayClusters(boolean acrossMidDay, List<DestinationHistogram> histogramAll4000All,
			List<DestinationHistogram> histogram4000Five, List<DestinationHistogram> histogram4000Bulk,
			List<DestinationHistogram> histogram4000Early, List<DestinationHistogram> histogram4000Late, int startTime, int endTime) {
		List<PredictedCluster> ret = new ArrayList<PredictedCluster>();
		ret.addAll(buildClusters(histogram4000Bulk, PredictedCluster.POPULAR_IN_SPOT, 6, startTime, endTime));
		ret.addAll(buildClusters(histogram4000Early, PredictedCluster.POPULAR_IN_MORNING, 6, startTime, endTime));
		ret.addAll(buildClusters(histogram4000Late, PredictedCluster.POPULAR_IN_EVENING, 6, startTime, endTime));
		ret.addAll(buildClusters(histogram4000Five, PredictedCluster.POPULAR_IN_WEKKDAYS, 6, startTime, endTime));
		ret.addAll(buildClusters(histogramAll4000All, PredictedCluster.POPULAR_IN_WEEK, 6, startTime, endTime));
		return ret;
	}
	
	/**
	 * The zero start and end hours matter only to the spot rule, which this call never uses.
	 */
	private static List<PredictedCluster> collectAllDayClusters(List<DestinationHistogram> histogramAll4000All) {
		return buildClusters(histogramAll4000All, PredictedCluster.POPULAR_IN_WEEK, 6, 0, 0);
	}
	
	/**
	 * True when the location's most recent parking is more than 30 days before the wall-clock now.
	 */
	private static boolean isStaleHistogram(DestinationHistogram hist) {
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		long diff = currentTime.getTime() - hist.getRecentParkingEvent().getTime();
		return diff > MONTH;
	}
	
	/**
	 * Builds a cluster from the head of the list with its total count, or returns null for an
	 * empty list; it logs in either case.
	 */
	private static PredictedCluster firstCluster(List<DestinationHistogram> histList, int rule) {
		PredictedCluster ret = null;
		if (histList.size() > 0) {
			DestinationHistogram currentDestInfo = histList.get(0);
			boolean isLong = isStaleHistogram(currentDestInfo);
			ret = new PredictedCluster(new Point(currentDestInfo.getLat(), currentDestInfo.getLon()),currentDestInfo.histogramSum(),rule,isLong,currentDestInfo.getRecentParkingEvent(), currentDestInfo.getAddress());
		}
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			final String TAG = decodeString(-encodedStrings[28], encodedStrings[69], encodedStrings[12]);
			Log.i(TAG, decodeString(encodedStrings[94] + 1, 72, encodedStrings[18])+histList.size()+decodeString(encodedStrings[19], encodedStrings[12], encodedStrings[27])+rule);
		}
		return ret;
	}
	
	/**
	 * Takes the first num entries of an already sorted list and gives each a count matching the
	 * rule that ranked it. Example: the morning rule reports histogramWeekDaySum(5, 11). Rules not
	 * listed in the switch fall through to the total sum, and an empty list yields an empty
	 * result.
	 */
	private static List<PredictedCluster> buildClusters(List<DestinationHistogram> histList, int rule, int num, int startTime, int endTime) {
		List<PredictedCluster> ret = new ArrayList<PredictedCluster>();
		int totalHist = 0;
		boolean isLong = false;
		if (histList.size() > 0) {
			for (int i = 0;i < Math.min(histList.size(), num);i++) {
				DestinationHistogram currentDestInfo = histList.get(i);
				isLong = isStaleHistogram(currentDestInfo);
				switch(rule) {
				case PredictedCluster.POPULAR_IN_SPOT: totalHist = currentDestInfo.histogramWeekDaySum(startTime, endTime); break;
				case PredictedCluster.POPULAR_IN_MORNING: totalHist = currentDestInfo.histogramWeekDaySum(5, 11); break;
				case PredictedCluster.POPULAR_IN_EVENING: totalHist = currentDestInfo.histogramWeekDaySum(12, 23); break;
				case PredictedCluster.POPULAR_IN_WEKKDAYS: totalHist = currentDestInfo.histogramSum(); break;
				default: totalHist = currentDestInfo.histogramSum(); break;
				}
				ret.add(new PredictedCluster(new Point(currentDestInfo.getLat(), currentDestInfo.getLon()),totalHist,rule,isLong,currentDestInfo.getRecentParkingEvent(), currentDestInfo.getAddress()));
			}
		}
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			final String TAG = decodeString(-encodedStrings[28], encodedStrings[69], encodedStrings[12]);
			Log.i(TAG, decodeString(encodedStrings[94] + 1, 72, encodedStrings[18])+histList.size()+decodeString(encodedStrings[19], encodedStrings[12], encodedStrings[27])+rule);
		}
		return ret;
	}
	
	/**
	 * Scans 25 start offsets (0..24 hours ahead) and picks up to three distinct locations. Each
	 * pick pairs with the offset where it first won; fallback picks use -1.
	 */
	public static List<PointAtHour> getDayPredictedDestination(Timestamp currentTime, Context context) {
		List<Point> pList = new ArrayList<Point>();
		List<Integer> iList = new ArrayList<Integer>();
		
		Timestamp timeNow;
		if (currentTime == null)
			timeNow = new Timestamp(System.currentTimeMillis());
		else {
			timeNow = new Timestamp(currentTime.getTime());
		}
		int dTime = timeNow.getDay();
		int hTime = timeNow.getHours();
		DestinationPersistency dlp = DestinationPersistency.getInstance(context);
		List<DestinationHistogram> histogramAll = dlp.getDestinationHistogramAll();
		
		Collections.sort(histogramAll, new Comparator<DestinationHistogram> () {
			public int compare(DestinationHistogram value1, DestinationHistogram value2) {
				return (value1.histogramSum() > value2.histogramSum() ? -1 :
					(value1.histogramSum() < value2.histogramSum() ? 1 : 0));
			}
		});

		int totalSum = 0;
		for (int i = 0; i < histogramAll.size(); i++) {
			totalSum +=  histogramAll.get(i).histogramSum();
		}
		// Threshold is three times the mean per-slot count, with the division done first. Example:
		// total 1000 gives 1000 / 168 = 5, then 5 * 3 = 15.
		int average = totalSum / 168 * 3;
		
		for (int i = 0; i <= 24 && pList.size() < 3; i++) {
			// hour-of-week slots wrap around after 167
			int ITarget = dTime * 24 + hTime + i;
			if (ITarget > 167) {
				ITarget -=  167;
				ITarget--;
			}
			int ITarget1 = dTime * 24 + hTime + i + 1;
			if (ITarget1 > 167) {
				ITarget1 -=  167;
				ITarget1--;
			}
			int ITarget2 = dTime * 24 + hTime + i + 2;
			if (ITarget2 > 167) {
				ITarget2 -=  167;
				ITarget2--;
			}
			int sumMax = 0;
			for (int ii = 0; ii < histogramAll.size(); ii++) {
				int currentSum =  histogramAll.get(ii).getParkingHistogram()[ITarget] + histogramAll.get(ii).getParkingHistogram()[ITarget1] + histogramAll.get(ii).getParkingHistogram()[ITarget2];
				// Only sums strictly above the average count, so a window in which no location
				// beats it leaves sumMax at 0 and is skipped.
				if (currentSum > average && currentSum >= sumMax)
					sumMax = currentSum;
			}
			if (sumMax != 0) {
				List<Point> tieList = new ArrayList<Point>();
				for (int ii = 0; ii < histogramAll.size(); ii++) {
					int currentSum =  histogramAll.get(ii).getParkingHistogram()[ITarget] + histogramAll.get(ii).getParkingHistogram()[ITarget1] + histogramAll.get(ii).getParkingHistogram()[ITarget2];
					if (currentSum > average && currentSum == sumMax) {
						tieList.add(new Point(histogramAll.get(ii).getLat(), histogramAll.get(ii).getLon()));
					}
				}
				if (tieList.size() > 1) {
					tieList = sortPointsByIndex(histogramAll, tieList);
					// Ties are taken in overall-rank order, and points already chosen at an
					// earlier offset are skipped until three are held.
					for (int iii = 0; iii < tieList.size() && pList.size() < 3; iii++) 
						if ( !containsPoint(pList, tieList.get(iii))){ 
							pList.add(tieList.get(iii));
							iList.add(i);
						}
				} else if (tieList.size() != 0) {
					Point p = tieList.get(0);
					if ( !containsPoint(pList, p)){
						pList.add(tieList.get(0));
						iList.add(i);
					}
				}
			} 
		}
		// failsafe to add at least 3 points
		if ( pList.size() < 3) {
			// Fills the remaining places from the total-ranked list, skipping points already
			// chosen, so fewer than three results come back only when fewer distinct locations
			// exist.
			for (int ii = 0; ii < histogramAll.size() && pList.size() < 3; ii++) {
				Point bulkPoint = new Point(histogramAll.get(ii).getLat(), histogramAll.get(ii).getLon());
				if ( !containsPoint(pList, bulkPoint)){
					pList.add(bulkPoint);
					iList.add(-1);
				}
			}
		}
		List<PointAtHour> predictedDestinations = new ArrayList<PointAtHour>();
		for(int i=0;i<pList.size();i++) {
			predictedDestinations.add(new PointAtHour(pList.get(i), iList.get(i)));
		}
		return predictedDestinations;
	}
	
	/**
	 * Matches on exact equality of latitude and longitude with ==, so nearby but unequal
	 * coordinates count as different points.
	 */
	private static boolean containsPoint(List<Point> pList, Point p) {
		boolean ret = false;
		for(int i = 0;i < pList.size();i++)
			if (pList.get(i).getLat() == p.getLat() && pList.get(i).getLon() == p.getLon()) {
				ret = true;
			}
		return ret;
	}
	
	/**
	 * Same exact-coordinate test as containsPoint, applied to the cluster points.
	 */
	private static boolean containsCluster(List<PredictedCluster> clusList, PredictedCluster clus) {
		boolean ret = false;
		for(int i = 0;i < clusList.size();i++)
			if (clusList.get(i).point.getLat() == clus.point.getLat() && clusList.get(i).point.getLon() == clus.point.getLon()) {
				ret = true;
			}
		return ret;
	}
	
	/**
	 * Returns the first index whose coordinates equal the spot's, or -1 if none match.
	 */
	private static int indexOfSpot(List<DestinationHistogram> otherList, ParkingSpot spot) {
		int ret = -1;
		for (int i = 0; i < otherList.size(); i++)
			if (otherList.get(i).getLat() == spot.point.getLat() && otherList.get(i).getLon() == spot.point.getLon())
				return i;
		return ret;
	}
	
	private static int indexOfPoint(List<DestinationHistogram> otherList, Point point) {
		int ret = -1;
		for (int i = 0; i < otherList.size(); i++)
			if (otherList.get(i).getLat() == point.getLat() && otherList.get(i).getLon() == point.getLon())
				return i;
		return ret;
	}
	
	/**
	 * Bubble sort, done in place on the given list and returned, ordering spots by their index in
	 * otherList; a spot that is not found gets -1 and moves to the front.
	 */
	private static List<ParkingSpot> sortSpotsByIndex(List<DestinationHistogram> otherList, List<ParkingSpot> spotList) {
		for (int i = 0; i < spotList.size(); i++)
			for (int j = 1; j < spotList.size(); j++)
				if (indexOfSpot(otherList, spotList.get(j-1)) > indexOfSpot(otherList, spotList.get(j))) {
					ParkingSpot tmpSpot = spotList.get(j-1);
					spotList.set(j-1, spotList.get(j));
					spotList.set(j, tmpSpot);
				}
		return spotList;
	}
	
	/**
	 * Same in-place ordering as sortSpotsByIndex, for bare points.
	 */
	private static List<Point> sortPointsByIndex(List<DestinationHistogram> otherList, List<Point> ptList) {
		for (int i = 0; i < ptList.size(); i++)
			for (int j = 1; j < ptList.size(); j++)
				if (indexOfPoint(otherList, ptList.get(j-1)) > indexOfPoint(otherList, ptList.get(j))) {
					Point tmpSpot = ptList.get(j-1);
					ptList.set(j-1, ptList.get(j));
					ptList.set(j, tmpSpot);
				}
		return ptList;
	}

	/**
	 * Delta table read by decodeString: each string is a run of entries starting four past the
	 * start argument, and several arguments are themselves entries from this table.
	 */
	private static final byte[] encodedStrings = { 82, -105, -81, 1, 6, 1, 80, -78, 4, 9, 69, -77, 0, -7, 62, 27, -83, -4,
			10, 12, 44, 27, -32, -13, 0, 12, -4, 14, -18, 12, -5, 2, 31, -33, 14, 2, -4, 7, -16, 12, -5, 2,
			0, -9, 0, 85, -82, 11, -16, 22, 44, 27, -43, -34, 2, 8, 46, 27, -67, 0, -6, -7, 20, 40, 27, -86, 19,
			1, -5, 36, -32, -9, 0, 85, -82, 11, -16, 22, 44, 27, 6, 1, 80, -78, 4, 9, 69, -43, -20, -18, 59,
			27, -10, 1, 37, -32, -9, 0, 85, -82, 11, -16, 22, 44, 27, -83, 12, -3, 9, 44, 27 };
	private static int decodeOffset = 29;

	// Rebuilds a string from the byte deltas stored in encodedStrings
	private static String decodeString(int start, int seed, int lengthDelta)
	{
		// The string's length is 21 - lengthDelta and its first character is seed + 32; each
		// following character comes from the previous one and the next table entry.
		int index = start + 4;
		byte[] source = encodedStrings;
		int length = 21 - lengthDelta;
		int value = seed + 32;
		byte[] result = new byte[length];
		int last = length - 1;
		int pos;
		int sourceIndex;
		if (source == null) {
			pos = -1;
			sourceIndex = index;
			sourceIndex++;
			value = -last + index + 1;
		} else {
			sourceIndex = index;
			pos = -1;
		}
		while (true) {
			pos++;
			result[pos] = (byte) value;
			if (pos == last) {
				// The result is built with the hibyte constructor (high byte 0) and interned, so
				// equal tags share one instance.
				return new String(result, 0).intern();
			}
			// Each step reads one delta and sets the next value to previous - delta + 1. For
			// example, a delta of 0 raises the value by one.
			byte delta = source[sourceIndex];
			sourceIndex++;
			value = -delta + value + 1;
		}
	}
}
