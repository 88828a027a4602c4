/*
 * Holds one parking cluster: its centre coordinates, a count of parking events for each of the 168
 * hours of a week, the latest event time and an optional address. update files an event under its
 * day-of-week and hour bin and moves the latest time forward. The sum methods read bin ranges for
 * prediction. Debug messages come from a local decodeString that reads its own byte table.
 */
package fenronor.pd.service.destination;

import fenronor.pd.service.MobilityService;

import android.util.Log;

import java.sql.Timestamp;
import java.util.Arrays;

public class DestinationHistogram {
	private double lat;
	private double lon;
	private int[] parkingHistogram;
	private Timestamp recentEvent = null;
    private String address = null;

	public DestinationHistogram(double lat, double lon, Timestamp recentEvent)
	{
		this.lat = lat;
		this.lon = lon;
        // The bins must exist before update, which indexes into them.
        parkingHistogram = new int[_TOTAL_NUMBER_OF_BINS];
		update(recentEvent);
	}
	
	public DestinationHistogram(double lat, double lon, int[] h, Timestamp recentEvent, String address)
	{
		this.lat = lat;
		this.lon = lon;
		this.recentEvent = recentEvent;
        // The caller's array becomes the histogram itself, so later writes through either
        // reference affect both.
        this.parkingHistogram = h;
        this.address = address;
	}

	public void update(Timestamp parkingTime)
	{
        // getDay gives 0 for Sunday through 6 and getHours gives 0 to 23, so Tuesday 14:00 lands
        // in bin 2*24+14 = 62.
        int bin = parkingTime.getDay() * 24 + parkingTime.getHours();
        if (bin >= _TOTAL_NUMBER_OF_BINS) {

			// To make debugging easier, and to ensure there is no problem in our Histogram
			if( (MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0 ){
                String s1 = decodeString(encodedStrings[14], encodedStrings[14], encodedStrings[14]).intern();
				Log.i(s1 , decodeString(encodedStrings[39], encodedStrings[39], encodedStrings[39])
                        .intern()+parkingTime.toString());
			}
		} else {
            parkingHistogram[bin]++;
		}
		
		// update most recent
		if (recentEvent != null) {
			// The latest time only moves forward: an older event is still counted in its bin but
			// leaves recentEvent unchanged.
			if (parkingTime.after(recentEvent)) {
				recentEvent = parkingTime;
			}
		}
		else {
			recentEvent = parkingTime;
		}	
	}

	public double getLat()
	{
		return lat;
	}

	public double getLon()
	{
		return lon;
	}

	public int[] getParkingHistogram()
	{
		// Returns the live array, not a copy, so callers can change the counts.
		return parkingHistogram;
	}

	public Timestamp getRecentParkingEvent()
	{
		return recentEvent;
	}
	
	public String serializeHistogram()
	{
		// Produces bracketed, comma-separated counts in bin order, such as "[0, 2, 1, ...]".
		return Arrays.toString(parkingHistogram);
	}
	
	public void setLat(double lat)
	{
		this.lat = lat;
	}
	
	public void setLon(double lon)	{
		this.lon = lon;
	}

	public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int histogramSum() {
		int sum = 0;
		for (int i=0;i<parkingHistogram.length;i++) {
			sum += parkingHistogram[i];
		}
		return sum;
	}

    /**
     * Both bounds are inclusive week-hour bins. When start is after end, the range wraps past the
     * week's end: 160 to 5 sums bins 160..167 and then 0..5.
     */
    public int histogramSum(int startHour, int endHour) {
        int sum = 0;
        if (startHour <= endHour) {
            for (int i = startHour; i <= endHour; i++) {
                sum += parkingHistogram[i];
            }
        } else {
            for (int i = startHour; i < 24 * 7; i++) {
                sum += parkingHistogram[i];
            }
            for (int i = 0; i <= endHour; i++) {
                sum += parkingHistogram[i];
            }
        }

        return sum;
    }

    /**
     * Sums the given hours over days 0 to 4; with getDay numbering these are Sunday through
     * Thursday. When start is after end, each day wraps past midnight within that same day's 24
     * bins.
     */
    public int histogramWeekDaySum(int startHourOfDay, int endHourOfDay) {
        int sum = 0;
        for (int day = 0; day <= 4; day++) {
            if (startHourOfDay < endHourOfDay) {
                for (int i = startHourOfDay; i <= endHourOfDay; i++) {
                    sum += parkingHistogram[day * 24 + i];
                }
            } else {
                for (int i = startHourOfDay; i < 24; i++) {
                    sum += parkingHistogram[day * 24 + i];
                }
                for (int i = 0; i <= endHourOfDay; i++) {
                    sum += parkingHistogram[day * 24 + i];
                }
            }
        }
        return sum;
    }

	public int histogramSum(int firsthour, int lastHour, int reminder) {
		// Adds exactly three bins, and each index must be in 0..167 or the array access throws.
		return parkingHistogram[firsthour] + parkingHistogram[lastHour] + parkingHistogram[reminder];
	}

    private final static byte[] encodedStrings = {110,45,45,-6,-25,-3,-5,84,-73,-10,
                                                  83,-66,-7,2,0,2,-13,82,-84,12,
                                                  7,-13,78,-18,-2,20,-10,10,-23,23,
                                                  -33,-14,-1,11,-5,13,-19,11,-6,1,
                                                  78,-40,-33,-10,-1,5,8,-11,17,-12};

    private static int mask = 0x3D;
    /**
     * One bin per hour of the week: 24 * 7 = 168.
     */
    private static final int _TOTAL_NUMBER_OF_BINS = 24 * 7;

    // Decodes a string from encodedStrings by subtracting the stored deltas
    private static String decodeString(int lengthSeed, int valueSeed, int indexSeed) {
        // The seeds are scaled into a start position, a length and a first character code; the
        // callers pass the same table byte for all three seeds.
        int index = 29 - indexSeed * 26;
        int length = lengthSeed * 6 + 21;
        int value = valueSeed * 15 + 68;
        byte[] encodedBuffer = encodedStrings;
        byte[] dBuffer = new byte[length];
        int pos;
        if (encodedBuffer == null) {
            value += -index;
            pos = 0;
        } else {
            pos = 0;
        }
        while (true) {
            index++;
            int next = pos + 1;
            dBuffer[pos] = (byte) value;
            if (next == length) {
                return new String(dBuffer, 0);
            }
            // Each later character is the previous code minus the next table byte.
            value += -encodedBuffer[index];
            pos = next;
        }
    }


}
