/*
 * Infers a home place and work places from recorded visits grouped into clusters, by running
 * SQLite queries over the Visit, ClusteredVisits and Cluster tables and mapping each result row to
 * a ClusterData. The home cluster is found first. Its id is then excluded when work clusters are
 * queried for the workweek days that JedAIWeekData gives in SQLite numbering. getWorkLocations
 * chains these steps, and the Location-returning methods keep only latitude and longitude. The
 * database-reading methods return null or an empty list when the database is null, when no cluster
 * qualifies, or when the query raises an SQLException, which is only printed.
 */
package com.fenronor.jedai.plugin.utils;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class HomeOfficeClusterCalculator {

    private static final double LIMIT_DISTANCE_KM = 1.0;
    public static final String HOME = "Home";
    public static final String WORK = "Work";

    private static final String VisitInternalContract_TABLE_NAME = "Visit";
    private static final String VisitInternalContract__ID = "_id";
    private static final String VisitInternalContract_COLUMN_NETWORK_COUNTRY = "NetCountry";

    private final static String ClusteredVisitsContract_TABLE_NAME = "ClusteredVisits";
    private final static String ClusteredVisitsContract_COLUMN_NAME_VISIT_ID = "VisitId";
    private final static String ClusteredVisitsContract_COLUMN_NAME_CLUSTER_ID = "ClusterId";

    private static final String ClusterContract_TABLE_NAME = "Cluster";
    private static final String ClusterContract__ID = "_id";
    private static final String ClusterContract_COLUMN_NAME_LATITUDE = "Latitude";
    private static final String ClusterContract_COLUMN_NAME_LONGITUDE = "Longitude";

    // Cluster with the longest total stay between 23:00 and 07:00, if it exceeds 40 hours.
    private static final String HOME_LOCATION_REQUEST = "WITH nightVisits AS (   SELECT *,     CAST(STRFTIME('%s',DATETIME((ExitTimestampLocal)/1000,'unixepoch','start of day', '-1 hours'))*1000 AS INTEGER) AS nightstart,     CAST(STRFTIME('%s',DATETIME((ExitTimestampLocal)/1000,'unixepoch','start of day', '+7 hours'))*1000 AS INTEGER) AS nightEnd   FROM Visit   WHERE (EnterTimestampLocal >= nightStart  AND EnterTimestampLocal <= nightEnd )         OR (EnterTimestampLocal <= nightEnd AND ExitTimestampLocal >= nightStart)),   nightsVisitExpand AS (     SELECT *,       CASE WHEN EnterTimestampLocal<nightStart THEN nightStart ELSE EnterTimestampLocal END AS nEnterTimeStamp,       CASE WHEN ExitTimestampLocal>nightEnd THEN nightEnd ELSE ExitTimestampLocal END AS nExitTimeStamp     FROM nightVisits ),   topHomeLocation AS (     SELECT cv.ClusterId, NetCountry, SUM(nExitTimeStamp - nEnterTimeStamp) totalDur     FROM nightsVisitExpand v INNER JOIN ClusteredVisits cv ON v._id= cv.VisitId     GROUP BY  cv.ClusterId     ORDER BY totalDur DESC     LIMIT 1 )SELECT Latitude, Longitude, ClusterId,NetCountry Country, totalDur FROM topHomeLocation loc INNER JOIN Cluster c  ON c._id=loc.ClusterId WHERE totalDur > 40*60*60*1000";

    // Parameters: home cluster id, first and last SQLite weekday of the workweek.
    private final static String WORK_LOCATION_REQUEST = " WITH workVisit AS (    SELECT *,      CAST(STRFTIME('%s',DATETIME((Entertimestamplocal)/1000,'unixepoch','start of day', '+7 hours'))*1000 AS INTEGER) AS workstart,      CAST(STRFTIME('%s',DATETIME((ExitTimestampLocal)/1000,'unixepoch','start of day', '+15 hours'))*1000 AS INTEGER) AS workEnd,      date(enterTimeStampLocal / 1000,'unixepoch') as dayStart,      date(exitTimeStampLocal / 1000,'unixepoch') as dayEnd    FROM Visit v INNER JOIN ClusteredVisits cv ON cv.VisitId=v._id    WHERE (dayStart=dayEnd) AND cv.ClusterId<> ? AND ((EnterTimestampLocal >= workstart AND EnterTimestampLocal <= workEnd )          OR (EnterTimestampLocal <= workEnd AND ExitTimestampLocal >= workstart ))          AND cast(strftime('%w',dayStart) as int) >= ? AND cast(strftime('%w',dayStart) as int) <= ? ),    workVisitExpand AS (      SELECT *,               CASE WHEN EnterTimestampLocal<workstart THEN workstart ELSE EnterTimestampLocal END AS nEnterTimeStamp,               CASE WHEN ExitTimestampLocal>workEnd THEN workEnd ELSE ExitTimestampLocal END AS nExitTimeStamp      FROM workVisit  ),     topWorkLocations AS (      SELECT cv.ClusterId, NetCountry, SUM(nExitTimeStamp - nEnterTimeStamp) totalDur      FROM workVisitExpand v INNER JOIN ClusteredVisits cv ON v._id= cv.VisitId      GROUP BY cv.ClusterId  ),    maxTotalDuration AS (       SELECT max(totalDur) as maxTotal       FROM topWorkLocations  ) SELECT Latitude,Longitude,ClusterId, NetCountry Country, maxTotal FROM topWorkLocations loc INNER JOIN Cluster c ON c._id=loc.ClusterId JOIN (SELECT maxTotal FROM maxTotalDuration) WHERE totalDur >= maxTotal / 5 AND maxTotal > 40*60*60*1000 order by totalDur desc";

    /**
     * Each night window runs from 23:00 on the day before a visit's exit to 07:00 on the exit day,
     * built from the local millisecond timestamps. Visit time is clipped to that window, summed
     * per cluster, and only the largest sum is kept, so at most one row comes back. Example: five
     * full nights of 8 hours give exactly 40 hours (144,000,000 ms), which fails the strict
     * comparison and yields null, while six nights (48 hours) pass.
     */
    @Nullable
    public ClusterData getHomeClusterData(SQLiteDatabase db) {
        ClusterData dbVisitData = null;
        if (db == null) {
            return null;
        }
        // The home query has no placeholders, so no bind arguments are passed. Try-with-resources
        // closes the cursor on both the normal path and the exception path.
        try (Cursor cursor = db.rawQuery(HOME_LOCATION_REQUEST, null)) {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // A new cursor sits before its first row, so it must be positioned before
                    // ClusterData reads it.
                    cursor.moveToFirst();
                    dbVisitData = new ClusterData(cursor);

                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dbVisitData;
    }

    /**
     * Wraps the home cluster's coordinates in a Location. The result is null whenever
     * getHomeClusterData finds nothing.
     */
    @Nullable
    public Location getHomeLocation(SQLiteDatabase db) {
        Location homeLoc = null;
        ClusterData homeClusterData = getHomeClusterData(db);
        if (homeClusterData == null) {
            return null;
        }
        homeLoc = new Location("");
        homeLoc.setLatitude(homeClusterData.latitude);
        homeLoc.setLongitude(homeClusterData.longitude);
        return homeLoc;
    }


    /**
     * Work visits start and end on the same date and belong to a cluster other than homeClusterId.
     * They must also overlap 07:00 to 15:00 and fall on a weekday from weekdayOnset to
     * weekdayCease in strftime('%w') numbering, where Sunday is 0. Clipped durations are summed
     * per cluster. A cluster is kept when its sum is at least a fifth of the largest sum and that
     * largest sum exceeds 40 hours, and rows come back largest first. Example: with a largest sum
     * of 50 hours, a cluster needs 10 hours.
     */
    @NonNull
    public List<ClusterData> getOfficeClusters(SQLiteDatabase db, long homeClusterId,
                                               int weekdayOnset, int weekdayCease) {
        List<ClusterData> clusterDataList  = new ArrayList<>();
        if (db == null) {
            return clusterDataList;
        }
        // The three placeholders are bound in order: home cluster id, first weekday, last weekday.
        try (Cursor cursor = db.rawQuery(WORK_LOCATION_REQUEST, new String[]{String.valueOf(homeClusterId),
                String.valueOf(weekdayOnset), String.valueOf(weekdayCease)})) {

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // moveToNext from the before-first position reads every row.
                    while (cursor.moveToNext()) {
                        clusterDataList.add(new ClusterData(cursor));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (clusterDataList.size() > 1) {
            // The first row, which has the largest total, stays the reference because prevElement
            // is never advanced. Each later row is measured against it in kilometres and removed
            // through the iterator, which keeps the traversal valid while the list shrinks.
            ListIterator<ClusterData> it = clusterDataList.listIterator();
            ClusterData prevElement = it.next();
            ClusterData nextElement;
            while (it.hasNext()) {
                nextElement = it.next();
                double distanceKm = Utils.distance(prevElement.latitude, prevElement.longitude, nextElement.latitude, nextElement.longitude, "K");
                if (distanceKm * 1000 >= LIMIT_DISTANCE_KM)
                    it.remove();
            }
        }
        return clusterDataList;
    }

    /**
     * Resolves home first because the office query needs its cluster id. Without a home cluster
     * the list stays empty, and otherwise it keeps the office order, largest work time first.
     */
    @NonNull
    public List<Location> getWorkLocations(SQLiteDatabase db) {
        List<Location> workLocations = new ArrayList<>();
        if (db == null) {
            return workLocations;
        }

        ClusterData homeGroupViaRequest = getHomeClusterData(db);

        if (homeGroupViaRequest == null) {
            return workLocations;
        }
        long homeClusterId = homeGroupViaRequest.clusterId;
        List<ClusterData> dbVisitDataList =
                getOfficeClusters(db, homeClusterId,
                        JedAIWeekData.getInstance().getSQLiteWorkweekBegin(),
                        JedAIWeekData.getInstance().getSQLiteWorkweekEnd());

        for (ClusterData clusterData : dbVisitDataList) {
            Location workLoc = new Location("");
            workLoc.setLatitude(clusterData.latitude);
            workLoc.setLongitude(clusterData.longitude);
            workLocations.add(workLoc);
        }
        return workLocations;
    }

    /**
     * Keeps the input order, including any repeated ids.
     */
    @NonNull
    public static List<Long> extractAllId(@NonNull List<ClusterData> officeClusterDataList) {
        List<Long> officeClusterIdList = new ArrayList<>();
        for (ClusterData clusterData : officeClusterDataList) {
            officeClusterIdList.add(clusterData.clusterId);
        }
        return officeClusterIdList;
    }

    /**
     * Holds one result row read by column name, so each query must select ClusterId, Latitude,
     * Longitude and a column aliased Country.
     */
    public static class ClusterData {
        private final static String COLUMN_LATITUDE = "Latitude";
        private final static String COLUMN_LONGITUDE = "Longitude";
        private static final String COLUMN_COUNTRY = "Country";
        private static final String COLUMN_CLUSTER_ID = "ClusterId";

        public final long clusterId;
        public final double latitude;
        public final double longitude;
        public final String country;

        /**
         * Reads the cursor's current row. The caller positions the cursor and closes it.
         */
        ClusterData(Cursor cursor) {
            clusterId = cursor.getLong(cursor.getColumnIndex(COLUMN_CLUSTER_ID));
            latitude = cursor.getDouble(cursor.getColumnIndex(COLUMN_LATITUDE));
            longitude = cursor.getDouble(cursor.getColumnIndex(COLUMN_LONGITUDE));
            country = cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY));
        }

    }
}
