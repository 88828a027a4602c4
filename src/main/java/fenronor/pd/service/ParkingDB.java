/*
 * Keeps up to MAX_PLACES parking spots, each with per-weekday, per-hour and duration-bucket
 * counters, and persists them through ParkingData. enterParking matches a position to a stored
 * spot within 1000 m. It then either starts a parking at that spot or adds a new spot, evicting
 * the least used one when full. exitParking folds the elapsed time and the hours spanned into the
 * current spot's counters. The static currentIndex and parkingDetected link an enterParking call
 * to the next exitParking, and the constructor restores them, the counter and the spots from the
 * saved file.
 */
package fenronor.pd.service;

import fenronor.pd.service.data.ParkingData;

import android.content.Context;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;

// This is the main parking database class that store all places
public class ParkingDB {
    public static final int MAX_PLACES = 10; // max places to keep
    private static final int ACTION_START = 0; // save state - enter parking
    private static final int ACTION_END = 1; // save state - exit parking

    /**
     * Sizes LengthOfParkingAtThisSpot, which holds the 10 buckets (0..9) that durationBucket
     * returns.
     */
    private static final int MAX_TRACKED_PLACES = 10; // number of parking
    // duration buckets
    private static final int HOURS_PER_DAY = 24; // hours in day
    private static final int DAYS_PER_WEEK = 7; // days in week
    private static final int NO_PLACE = -1; // place not found

    /**
     * The radius is in metres, so distanceMeters returns metres.
     */
    private static double earthRadius = 6371000; // earth radius
    private static double distanceThreshold = 1000; // in meters- how nearby a
    // place has to be for
    // finding the same place
    private static double msPerHour = 1000 * 3600;
    /**
     * These two are static, so building any instance resets the values shared by all instances
     * before the file is read.
     */
    private static boolean parkingDetected = false;
    private static int currentIndex;

    public int mParkingPlaceCounter = 0;
    public ParkingPlace[] mParkingPlaces; // [MAX_PLACES+1];
    public Context mContext;
    public ParkingData mParkingSavedData;

    public ParkingDB(Context con) {
        mContext = con;

        // init

        mParkingPlaceCounter = 0;
        currentIndex = 0;
        parkingDetected = false;

        mParkingPlaces = new ParkingPlace[MAX_PLACES + 1];
        mParkingSavedData = new ParkingData();

        // Saved values from the file overwrite the zeroed counter, index and flag when at least
        // one spot was stored.
        loadFromFile();
    }

    /**
     * Used when a spot is evicted. It clears the histograms and start values but not the position
     * or total, which addPlace overwrites right after.
     */
    void resetPlaceStats(int placeIndex) {
        // this method resets the stats for a place
        int index = 0;
        for (index = 0; index < DAYS_PER_WEEK; index++) {
            mParkingPlaces[placeIndex].placeData.DayOfParkingAtThisSpot[index] = 0;
        }

        for (index = 0; index < MAX_TRACKED_PLACES; index++) {
            mParkingPlaces[placeIndex].placeData.LengthOfParkingAtThisSpot[index] = 0;
        }

        for (index = 0; index < HOURS_PER_DAY; index++) {
            mParkingPlaces[placeIndex].placeData.HourOfParkingAtThisSpot[index] = 0;
        }

        mParkingPlaces[placeIndex].placeData.CurrentParkingStartTime = 0;
        mParkingPlaces[placeIndex].placeData.CurrentParkingStartHour = 0;
    }

    public void enterParking(float latitude, float longitude) {
        // The flag is set before matching, so the saveState inside addPlace or startParking
        // persists it as true.
        parkingDetected = true;

        int index = findNearbyPlace(latitude, longitude);

        if (index == NO_PLACE) { // place does not exist and need to add it
            addPlace(latitude, longitude);
        } else {
            startParking(index);
        }
    }

    public void exitParking() {
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so it
        // matches the start time recorded by startParking and addPlace.
        long end_parking_stamp = SystemClock.elapsedRealtime();
        float length_of_parking_in_hours = 0;

        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        // Date.getHours gives the local hour 0–23, used directly as an index into the 24-entry
        // hour histogram.
        int hours = date.getHours();

        if (parkingDetected) {
            if (mParkingPlaceCounter <= MAX_PLACES) // just to re-make sure
            {
                // increment the counters for all the hours between
                // CurrentParkingStartHour and hours
                if (mParkingPlaces[currentIndex].placeData.CurrentParkingStartHour <= hours) {
                    for (int k = mParkingPlaces[currentIndex].placeData.CurrentParkingStartHour; k <= hours; k++) {
                        mParkingPlaces[currentIndex].placeData.HourOfParkingAtThisSpot[k]++;
                    }
                } else {
                    for (int k = mParkingPlaces[currentIndex].placeData.CurrentParkingStartHour; k < 24; k++) {
                        mParkingPlaces[currentIndex].placeData.HourOfParkingAtThisSpot[k]++;
                    }

                    for (int k = 0; k < hours; k++) {
                        mParkingPlaces[currentIndex].placeData.HourOfParkingAtThisSpot[k]++;
                    }

                }

                // calculate some statistics
                length_of_parking_in_hours = (float) ((end_parking_stamp - mParkingPlaces[currentIndex].placeData.CurrentParkingStartTime) / msPerHour);
                int lengtOfParkingIndex = durationBucket(length_of_parking_in_hours);
                mParkingPlaces[currentIndex].placeData.LengthOfParkingAtThisSpot[lengtOfParkingIndex]++;

                saveState(ACTION_END);

            }
        }

        parkingDetected = false; // parking ended
    }

    /**
     * Makes an existing spot current and records its start hour, weekday and elapsed-realtime
     * start, then persists the start.
     */
    private void startParking(int index) {
        currentIndex = index;
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        int hours = date.getHours();
        // Date.getDay returns 0–6 with Sunday as 0, so it indexes the 7-entry weekday array
        // directly.
        int day = date.getDay();
        mParkingPlaces[currentIndex].placeData.CurrentParkingStartHour = hours; // this
        // is
        // when
        // we
        // got
        // out
        // of
        // car
        mParkingPlaces[currentIndex].placeData.TotalParkingsAtThisSpot++;
        mParkingPlaces[currentIndex].placeData.DayOfParkingAtThisSpot[day]++;
        mParkingPlaces[currentIndex].placeData.CurrentParkingStartTime = SystemClock
                .elapsedRealtime();

        saveState(ACTION_START);

    }

    /**
     * Linear scan that returns the first stored spot under 1000 m, which is not necessarily the
     * nearest.
     */
    private int findNearbyPlace(float lat, float lon) {
        for (int i = 0; i < mParkingPlaceCounter; i++) {
            if (distanceMeters(lat, lon,
                    mParkingPlaces[i].placeData.PatkingLat,
                    mParkingPlaces[i].placeData.PatkingLong) < distanceThreshold)
                return i;
        }
        return (NO_PLACE);
    }

    /**
     * Spherical law of cosines: the angle is acos(sin φ1 sin φ2 + cos φ1 cos φ2 cos Δλ), and
     * multiplying it by the radius gives metres. Example: two equator points 0.01° apart are 0.01
     * × π/180 × 6371000 ≈ 1112 m apart, beyond the 1000 m threshold.
     */
    private float distanceMeters(float lat1, float lon1, float lat2, float lon2) {
        double PI = 3.14159265358979323846;
        double rlat1 = lat1 / 180.0F * PI;
        double rlat2 = lat2 / 180.0F * PI;
        double sq1 = Math.sin(rlat1);
        double sq2 = Math.sin(rlat2);
        double cl1 = Math.cos(rlat1);
        double cl2 = Math.cos(rlat2);
        double lonDelta = lon2 / 180.0F * PI - lon1 / 180.0F * PI;
        double cldelta = Math.cos(lonDelta);
        double angledistance = Math.acos(sq1 * sq2 + cl1 * cl2 * cldelta);
        return (((float) Math.abs(angledistance * earthRadius)));
    }

    private void addPlace(float lat, float lon) {
        int index = 0;

        if (mParkingPlaceCounter >= MAX_PLACES) // reached maximum number of
        // places
        {
            // replace the least used place, find the lowest TotalParkingsAtThisSpot
            int lowest = mParkingPlaces[0].placeData.TotalParkingsAtThisSpot;
            index = 0;

            // The comparison is strict, so on ties the lowest index is evicted.
            for (int i = 1; i < MAX_PLACES; i++) {
                if (mParkingPlaces[i].placeData.TotalParkingsAtThisSpot < lowest) {
                    lowest = mParkingPlaces[i].placeData.TotalParkingsAtThisSpot;
                    index = i;
                }
            }

            currentIndex = index;

            // reset the stats on that place
            resetPlaceStats(index);
        } else {
            currentIndex = mParkingPlaceCounter;
            // Below capacity, the next free slot gets a fresh ParkingPlace with zeroed arrays.
            mParkingPlaces[currentIndex] = new ParkingPlace();
        }

        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        int hours = date.getHours();
        int day = date.getDay();

        mParkingPlaces[currentIndex].placeData.PatkingLat = lat;
        mParkingPlaces[currentIndex].placeData.PatkingLong = lon;

        // The total and the day count are set to 1 rather than incremented, because the slot is
        // either new or was just reset.
        mParkingPlaces[currentIndex].placeData.TotalParkingsAtThisSpot = 1;
        mParkingPlaces[currentIndex].placeData.CurrentParkingStartHour = hours; // this
        // is
        // when
        // we
        // got
        // out
        // of
        // car
        mParkingPlaces[currentIndex].placeData.DayOfParkingAtThisSpot[day] = 1;
        mParkingPlaces[currentIndex].placeData.CurrentParkingStartTime = SystemClock
                .elapsedRealtime();

        // The counter stops at MAX_PLACES. Once MAX_PLACES places are stored, new places replace
        // the least used place in the branch above.
        if (mParkingPlaceCounter < MAX_PLACES) {
            mParkingPlaceCounter++;
        }

        saveState(ACTION_START);

    }

    /**
     * Upper bounds are 0.25, 0.5, 1, 1.5, 2, 3, 5, 8 and 12 hours, each inclusive. Anything longer
     * goes to 9, and zero or negative durations go to 0.
     */
    private int durationBucket(float length_of_parking_in_hours) {
        int lengtOfParkingIndex = 0;

        if (length_of_parking_in_hours <= 0.25)
            lengtOfParkingIndex = 0;
        else if (length_of_parking_in_hours > 0.25
                && length_of_parking_in_hours <= 0.5)
            lengtOfParkingIndex = 1;
        else if (length_of_parking_in_hours > 0.5
                && length_of_parking_in_hours <= 1)
            lengtOfParkingIndex = 2;
        else if (length_of_parking_in_hours > 1
                && length_of_parking_in_hours <= 1.5)
            lengtOfParkingIndex = 3;
        else if (length_of_parking_in_hours > 1.5
                && length_of_parking_in_hours <= 2)
            lengtOfParkingIndex = 4;
        else if (length_of_parking_in_hours > 2
                && length_of_parking_in_hours <= 3)
            lengtOfParkingIndex = 5;
        else if (length_of_parking_in_hours > 3
                && length_of_parking_in_hours <= 5)
            lengtOfParkingIndex = 6;
        else if (length_of_parking_in_hours > 5
                && length_of_parking_in_hours <= 8)
            lengtOfParkingIndex = 7;
        else if (length_of_parking_in_hours > 8
                && length_of_parking_in_hours <= 12)
            lengtOfParkingIndex = 8;
        else
            lengtOfParkingIndex = 9;
        return lengtOfParkingIndex;
    }

    /**
     * The counter is clamped to MAX_PLACES so the loop stays inside the array. The index and flag
     * are restored only when at least one spot was saved.
     */
    void loadFromFile() {
        mParkingSavedData.ReadFromFile();
        mParkingPlaceCounter = mParkingSavedData.getParkingPlaceCounter();

        if (mParkingPlaceCounter > 0) {
            if (mParkingPlaceCounter > MAX_PLACES)
                mParkingPlaceCounter = MAX_PLACES;
            for (int i = 0; i < mParkingPlaceCounter; i++) {
                mParkingPlaces[i] = new ParkingPlace();
                mParkingPlaces[i].placeData = mParkingSavedData.getParkingData(i, mParkingPlaces[i].placeData);
            }
            currentIndex = mParkingSavedData.getCurrentParkingIndex();
            parkingDetected = mParkingSavedData.getParkingDetected();
        }

    }

    /**
     * Only ACTION_START copies the start hour and time into the top-level saved fields. Both
     * actions then store the index, counter, flag and the current spot's data before writing the
     * file, so this method writes only the current spot's data.
     */
    void saveState(int action) {

        if (action == ACTION_END) {
        } else if (action == ACTION_START) {
            mParkingSavedData
                    .setCurrentParkingStartHour(mParkingPlaces[currentIndex].placeData.CurrentParkingStartHour);
            mParkingSavedData
                    .setCurrentParkingStartTime(mParkingPlaces[currentIndex].placeData.CurrentParkingStartTime);
        }
        mParkingSavedData.setCurrentParkingIndex(currentIndex);

        mParkingSavedData.setParkingPlaceCounter(mParkingPlaceCounter);
        mParkingSavedData.setParkingDetected(parkingDetected);
        mParkingSavedData.setParkingData(
                mParkingPlaces[currentIndex].placeData, currentIndex);

        mParkingSavedData.SaveToFile();

    }

    // PARKING DATA
    public class ParkingPlaceData {
        public float PatkingLat;
        public float PatkingLong;
        public int TotalParkingsAtThisSpot;
        public int CurrentParkingStartHour;
        public long CurrentParkingStartTime;
        public int[] DayOfParkingAtThisSpot;// Dimension - DAYS_PER_WEEK;
        public int[] LengthOfParkingAtThisSpot;// Dimension -
        // MAX_TRACKED_PLACES;
        public int[] HourOfParkingAtThisSpot; // Dimension - HOURS_PER_DAY;

    }

    public class ParkingPlace {
        private ParkingPlaceData placeData = new ParkingPlaceData();

        /**
         * Allocates the weekday (7), duration-bucket (10) and hour (24) arrays that the other
         * methods index without bounds checks.
         */
        public ParkingPlace() {

            placeData.DayOfParkingAtThisSpot = new int[DAYS_PER_WEEK];

            for (int i = 0; i < DAYS_PER_WEEK; i++) {
                placeData.DayOfParkingAtThisSpot[i] = 0;
            }

            placeData.LengthOfParkingAtThisSpot = new int[MAX_TRACKED_PLACES];

            for (int i = 0; i < MAX_TRACKED_PLACES; i++) {
                placeData.LengthOfParkingAtThisSpot[i] = 0;
            }

            placeData.HourOfParkingAtThisSpot = new int[HOURS_PER_DAY];

            for (int i = 0; i < HOURS_PER_DAY; i++) {
                placeData.HourOfParkingAtThisSpot[i] = 0;
            }
        }
    }

}
