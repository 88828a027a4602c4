package com.fenronor.jedai.core.internal;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.JsonWriter;

import com.fenronor.jedai.common.DevTools;
import com.fenronor.jedai.common.JedAIApi;
import com.fenronor.jedai.common.JedAILogLevel;
import com.fenronor.jedai.common.SimulatedVisitConfig;
import com.fenronor.jedai.common.activity.ActivityEvent;
import com.fenronor.jedai.common.contracts.ActivityHistoryContract;
import com.fenronor.jedai.common.contracts.LocationHistoryContract;
import com.fenronor.jedai.common.contracts.StatsContract;
import com.fenronor.jedai.common.contracts.TripContract;
import com.fenronor.jedai.common.poi.Poi;
import com.fenronor.jedai.common.poi.Point;
import com.fenronor.jedai.common.stats.Stats;
import com.fenronor.jedai.common.trip.ClusteredTrip;
import com.fenronor.jedai.common.trip.LocationsProvider;
import com.fenronor.jedai.common.trip.Trip;
import com.fenronor.jedai.common.trip.TripModel;
import com.fenronor.jedai.common.visit.VisitEvent;
import com.fenronor.jedai.core.config.JedAISDKConfig;
import com.fenronor.jedai.core.logger.JedAILogger;
import com.fenronor.jedai.core.reporter.IReportFactory;
import com.fenronor.jedai.core.reporter.IScheduledReportsInventory;
import com.fenronor.jedai.core.reporter.Report;
import com.fenronor.jedai.core.reporter.ReportIDCreator;
import com.fenronor.jedai.plugin.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's engine on its worker thread: keeps activities, locations, trips, stats and POIs in its
 * database, tells the registered listeners of events and sends the scheduled reports.
 */
public class JedAICore implements LocationsProvider {

    public static final JedAILogger logger = JedAILogger.getLogger(JedAICore.class);

    static final String VERSION = "1.0";
    static final String DATABASE_NAME = "JedAI.db";
    static final int DATABASE_VERSION = 32;
    static final String TABLE_POI = "Poi";
    static final String WATCHDOG_TASK = "watchdog";
    // Trips whose ends lie this close (km) fall into one cluster.
    static final double CLUSTER_RADIUS_KM = 0.5;
    static final long DAY_MS = 24 * 60 * 60 * 1000L;

    public final PreferenceProvider preferences;
    public final TaskManager taskManager;
    public final SyncManager syncManager;

    private final Context context;
    private final Handler handler;
    private final EventRegistry eventRegistry;
    private final ConfigController configController;
    private final ReportIDCreator reportIdCreator;
    private final ReportSettings reportSettings;
    private final Database database;
    private final List<IScheduledReportsInventory> inventories = new ArrayList<>();
    private final Set<String> scheduledReports = new LinkedHashSet<>();
    private final Map<Integer, Long> activityStarts = new LinkedHashMap<>();
    private LocationListener locationListener;

    public JedAICore(Context context, Handler handler, EventRegistry eventRegistry,
            ConfigController configController, ReportIDCreator reportIdCreator,
            ReportSettings reportSettings, PreferenceProvider preferences) {
        this.context = context;
        this.handler = handler;
        this.eventRegistry = eventRegistry;
        this.configController = configController;
        this.reportIdCreator = reportIdCreator;
        this.reportSettings = reportSettings;
        this.preferences = preferences;
        this.database = new Database(context);
        this.taskManager = new TaskManager(context);
        this.syncManager = new SyncManager(handler, new Runnable() {
            @Override
            public void run() {
                forceReportSend();
            }
        });
    }

    /**
     * Hidden-string decoder: the string table is not in the build, so nothing is decoded and it
     * returns an empty string.
     */
    public static String decode(int offset, char key, int length) {
        return "";
    }

    public void start() {
        preferences.sharedPreferences.edit().putBoolean(PreferenceKeys.decode("").intern(), true).apply();
        taskManager.scheduleTask(decode(307, '\0', 23).intern());
        startLocationUpdates();
        syncManager.start();
    }

    public void stop() {
        preferences.sharedPreferences.edit().putBoolean(PreferenceKeys.decode("").intern(), false).apply();
        taskManager.cancelTask(decode(293, '\0', 14).intern());
        stopLocationUpdates();
    }

    /**
     * Periodic work posted by the watchdog: sends what is due.
     */
    public void runPendingWork() {
        forceReportSend();
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        InternalSettings settings = InternalSettings.getInstance();
        if (locationListener != null || !settings.inVehicleLocationEnabled) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                storeLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, settings.inVehicleLocationRate, 0,
                    locationListener, handler.getLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            logger.warning("no location updates: {0}", e.getMessage());
        }
    }

    private void stopLocationUpdates() {
        if (locationListener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            locationListener = null;
        }
    }

    void storeLocation(Location location) {
        ContentValues values = new ContentValues();
        values.put(LocationHistoryContract.COLUMN_NAME_LOCATION_TIME, location.getTime());
        values.put(LocationHistoryContract.COLUMN_NAME_LOCATION_TIME_LOCAL, toLocal(location.getTime()));
        values.put(LocationHistoryContract.COLUMN_NAME_LOCATION_TIME_SINCE_BOOT, SystemClock.elapsedRealtime());
        values.put(LocationHistoryContract.COLUMN_NAME_LATITUDE, location.getLatitude());
        values.put(LocationHistoryContract.COLUMN_NAME_LONGITUDE, location.getLongitude());
        values.put(LocationHistoryContract.COLUMN_NAME_ACCURACY, location.getAccuracy());
        values.put(LocationHistoryContract.COLUMN_NAME_ALTITUDE, location.getAltitude());
        values.put(LocationHistoryContract.COLUMN_NAME_SPEED, location.getSpeed());
        values.put(LocationHistoryContract.COLUMN_NAME_BEARING, location.getBearing());
        values.put(LocationHistoryContract.COLUMN_NAME_PROVIDER, location.getProvider());
        values.put(LocationHistoryContract.COLUMN_NAME_SIM_COUNTRY, getCountry());
        getJedAIDb().insert(LocationHistoryContract.TABLE_NAME, null, values);
    }

    /**
     * An activity began or ended: it is stored, the listeners hear of it, and the end of an
     * in-vehicle activity becomes a trip.
     */
    void onActivityTransition(int activityType, boolean isEnter, long timestamp) {
        Location last = lastLocation(timestamp);
        Point point = last != null ? new Point(last.getLatitude(), last.getLongitude()) : null;
        eventRegistry.dispatch(new ActivityEvent(timestamp, point, isEnter, ActivityEvent.CONFIDENCE_HIGH, activityType));
        if (isEnter) {
            activityStarts.put(activityType, timestamp);
            return;
        }
        Long start = activityStarts.remove(activityType);
        if (start == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(ActivityHistoryContract.COLUMN_NAME_START_TIMESTAMP, start);
        values.put(ActivityHistoryContract.COLUMN_NAME_START_TIMESTAMP_LOCAL, toLocal(start));
        values.put(ActivityHistoryContract.COLUMN_NAME_STOP_TIMESTAMP, timestamp);
        values.put(ActivityHistoryContract.COLUMN_NAME_STOP_TIMESTAMP_LOCAL, toLocal(timestamp));
        values.put(ActivityHistoryContract.COLUMN_NAME_ACTIVITY_TYPE, activityType);
        values.put(ActivityHistoryContract.COLUMN_NAME_CONFIDENCE, ActivityEvent.CONFIDENCE_HIGH);
        values.put(ActivityHistoryContract.COLUMN_NAME_CHANGED, 0);
        getJedAIDb().insert(ActivityHistoryContract.TABLE_NAME, null, values);
        if (activityType == ActivityEvent.IN_VEHICLE) {
            recordTrip(start, timestamp);
        }
    }

    private void recordTrip(long start, long stop) {
        List<Point> points = new ArrayList<>();
        try (Cursor cursor = getLocationsForTimespan(start, stop)) {
            while (cursor.moveToNext()) {
                points.add(new Point(cursor.getDouble(LocationHistoryContract.COLUMN_ID_LATITUDE),
                        cursor.getDouble(LocationHistoryContract.COLUMN_ID_LONGITUDE)));
            }
        }
        if (points.isEmpty()) {
            logger.info("trip without locations dropped");
            return;
        }
        double distance = 0;
        for (int i = 1; i < points.size(); i++) {
            distance += distanceMeters(points.get(i - 1), points.get(i));
        }
        long time = stop - start;
        Point first = points.get(0);
        Point last = points.get(points.size() - 1);
        TripModel trip = new TripModel(0, start, toLocal(start), stop, toLocal(stop), time, distance,
                time > 0 ? distance / (time / 1000.0) : 0, first.getLatitude(), first.getLongitude(),
                last.getLatitude(), last.getLongitude());
        ContentValues values = trip.toContentValues();
        values.remove(TripContract._ID);
        getJedAIDb().insert(TripContract.TABLE_NAME, null, values);
        updateStats(stop);
    }

    /**
     * Recomputes the driving stats for today, the last 7 days and overall from the trips.
     */
    private void updateStats(long now) {
        long localNow = toLocal(now);
        long today = localNow - localNow % DAY_MS;
        Stats.Type[][] types = {
                {Stats.Type.DRIVING_TIME_TODAY, Stats.Type.DRIVING_DISTANCE_TODAY, Stats.Type.DRIVING_AVG_SPEED_TODAY, Stats.Type.DRIVING_EVENTS_COUNT_TODAY},
                {Stats.Type.DRIVING_TIME_LAST_7_DAYS, Stats.Type.DRIVING_DISTANCE_LAST_7_DAYS, Stats.Type.DRIVING_AVG_SPEED_LAST_7_DAYS, Stats.Type.DRIVING_EVENTS_COUNT_LAST_7_DAYS},
                {Stats.Type.DRIVING_TIME_OVERALL, Stats.Type.DRIVING_DISTANCE_OVERALL, Stats.Type.DRIVING_AVG_SPEED_OVERALL, Stats.Type.DRIVING_EVENTS_COUNT_OVERALL}};
        long[] from = {today, today - 6 * DAY_MS, 0};
        SQLiteDatabase db = getJedAIDb();
        for (int i = 0; i < from.length; i++) {
            try (Cursor cursor = db.rawQuery("SELECT SUM(" + TripContract.COLUMN_DRIVING_TIME + "), SUM("
                    + TripContract.COLUMN_DRIVING_DISTANCE + "), COUNT(*) FROM " + TripContract.TABLE_NAME
                    + " WHERE " + TripContract.COLUMN_START_TIMESTAMP_LOCAL + " >= ?", new String[]{String.valueOf(from[i])})) {
                cursor.moveToFirst();
                long time = cursor.getLong(0);
                double distance = cursor.getDouble(1);
                long count = cursor.getLong(2);
                writeStat(db, types[i][0], now, 0, time);
                writeStat(db, types[i][1], now, distance, 0);
                writeStat(db, types[i][2], now, time > 0 ? distance / (time / 1000.0) : 0, 0);
                writeStat(db, types[i][3], now, 0, count);
            }
        }
    }

    private void writeStat(SQLiteDatabase db, Stats.Type type, long now, double decimal, long integer) {
        Stats stats = new Stats(type.getValue(), now, toLocal(now), null, null, null, decimal, integer);
        db.insertWithOnConflict(StatsContract.TABLE_NAME, null, stats.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public Cursor getLocationsForTimespan(long timespanFrom, long timespanTo) {
        return getJedAIDb().query(LocationHistoryContract.TABLE_NAME, LocationHistoryContract.PROJECTION_ALL,
                LocationHistoryContract.COLUMN_NAME_LOCATION_TIME + " BETWEEN ? AND ?",
                new String[]{String.valueOf(timespanFrom), String.valueOf(timespanTo)}, null, null,
                LocationHistoryContract.COLUMN_NAME_LOCATION_TIME);
    }

    private Location lastLocation(long before) {
        try (Cursor cursor = getJedAIDb().query(LocationHistoryContract.TABLE_NAME, LocationHistoryContract.PROJECTION_ALL,
                LocationHistoryContract.COLUMN_NAME_LOCATION_TIME + " <= ?", new String[]{String.valueOf(before)},
                null, null, LocationHistoryContract.COLUMN_NAME_LOCATION_TIME + " DESC", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Location location = new Location(cursor.getString(LocationHistoryContract.COLUMN_ID_PROVIDER));
            location.setLatitude(cursor.getDouble(LocationHistoryContract.COLUMN_ID_LATITUDE));
            location.setLongitude(cursor.getDouble(LocationHistoryContract.COLUMN_ID_LONGITUDE));
            return location;
        }
    }

    public List<TripModel> getTripsByRange(long from, long to) {
        List<TripModel> trips = new ArrayList<>();
        try (Cursor cursor = getJedAIDb().query(TripContract.TABLE_NAME, TripContract.PROJECTION_ALL,
                TripContract.COLUMN_START_TIMESTAMP + " >= ? AND " + TripContract.COLUMN_STOP_TIMESTAMP + " <= ?",
                new String[]{String.valueOf(from), String.valueOf(to)}, null, null, TripContract.COLUMN_START_TIMESTAMP)) {
            while (cursor.moveToNext()) {
                TripModel trip = new TripModel();
                trip.restore(cursor);
                trips.add(trip);
            }
        }
        return trips;
    }

    /**
     * Trips of the range grouped by where they start and stop, the most frequent first, at most
     * count groups.
     */
    public List<ClusteredTrip> getClusteredTrips(long from, long to, int count) {
        List<List<Trip>> groups = new ArrayList<>();
        for (TripModel model : getTripsByRange(from, to)) {
            Trip trip = new Trip(model, this);
            List<Trip> match = null;
            for (List<Trip> group : groups) {
                Trip first = group.get(0);
                if (distanceMeters(first.getStartLocation(), trip.getStartLocation()) / 1000 <= CLUSTER_RADIUS_KM
                        && distanceMeters(first.getStopLocation(), trip.getStopLocation()) / 1000 <= CLUSTER_RADIUS_KM) {
                    match = group;
                    break;
                }
            }
            if (match == null) {
                match = new ArrayList<>();
                groups.add(match);
            }
            match.add(trip);
        }
        groups.sort((a, b) -> b.size() - a.size());
        List<ClusteredTrip> clusters = new ArrayList<>();
        for (List<Trip> group : groups.subList(0, Math.min(count, groups.size()))) {
            Trip first = group.get(0);
            clusters.add(new ClusteredTrip(first.getStartLocation().getLatitude(), first.getStartLocation().getLongitude(),
                    first.getStopLocation().getLatitude(), first.getStopLocation().getLongitude(), group));
        }
        return clusters;
    }

    public Stats getStats(Stats.Type type) {
        try (Cursor cursor = getJedAIDb().query(StatsContract.TABLE_NAME, StatsContract.PROJECTION_ALL,
                StatsContract.COLUMN_NAME + " = ?", new String[]{type.getValue()}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Stats stats = new Stats();
            stats.restore(cursor);
            return stats;
        }
    }

    public List<Poi> getPoiList() {
        List<Poi> pois = new ArrayList<>();
        try (Cursor cursor = getJedAIDb().query(TABLE_POI, null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                pois.add(new Poi(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        new Point(cursor.getDouble(3), cursor.getDouble(4))));
            }
        }
        return pois;
    }

    /**
     * Re-reads the POI table; the callback hears whether it could be read.
     */
    public boolean refreshPoiDB(JedAIApi.Callback callback) {
        boolean read;
        try {
            getPoiList();
            read = true;
        } catch (RuntimeException e) {
            read = false;
        }
        if (callback != null) {
            callback.onComplete(read);
        }
        return read;
    }

    public boolean updateVisitedPoi(Poi poi) {
        if (poi == null) {
            return false;
        }
        return getJedAIDb().insertWithOnConflict(TABLE_POI, null, poiValues(poi, poi.getId()),
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * Replaces a stored POI; with key set the replacement keeps the replaced POI's id. Without a
     * replacement the POI is removed.
     */
    public void updateAssociatedPoi(long idToReplace, Poi replacementPoi, boolean key) {
        SQLiteDatabase db = getJedAIDb();
        db.delete(TABLE_POI, "_id = ?", new String[]{String.valueOf(idToReplace)});
        if (replacementPoi != null) {
            db.insertWithOnConflict(TABLE_POI, null, poiValues(replacementPoi, key ? idToReplace : replacementPoi.getId()),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static ContentValues poiValues(Poi poi, long id) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("Name", poi.getName());
        values.put("Type", poi.getType());
        values.put("Latitude", poi.getCenter().getLatitude());
        values.put("Longitude", poi.getCenter().getLongitude());
        return values;
    }

    /**
     * Sets the activity type of count activities starting from the given local day and offset (s),
     * marking them changed by the user.
     */
    public void updateActivityWithType(long localDate, int startTimestamp, int count, int activityType) {
        getJedAIDb().execSQL("UPDATE " + ActivityHistoryContract.TABLE_NAME + " SET "
                + ActivityHistoryContract.COLUMN_NAME_ACTIVITY_TYPE + " = ?, " + ActivityHistoryContract.COLUMN_NAME_CHANGED
                + " = 1 WHERE _id IN (SELECT _id FROM " + ActivityHistoryContract.TABLE_NAME + " WHERE "
                + ActivityHistoryContract.COLUMN_NAME_START_TIMESTAMP_LOCAL + " >= ? ORDER BY "
                + ActivityHistoryContract.COLUMN_NAME_START_TIMESTAMP_LOCAL + " LIMIT ?)",
                new Object[]{activityType, localDate + startTimestamp * 1000L, count});
    }

    public String getCountry() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getSimCountryIso() : null;
        return country != null ? country.toUpperCase(Locale.ROOT) : "";
    }

    public String getVersion() {
        return VERSION;
    }

    public JedAISDKConfig getCurrentConfig() {
        return configController.getConfig();
    }

    public void forceConfigUpdate() {
        configController.update(configController.getConfig());
    }

    public SQLiteDatabase getJedAIDb() {
        return database.getWritableDatabase();
    }

    public ReportIDCreator getReportIDCreator() {
        return reportIdCreator;
    }

    public void addReportsInventory(IScheduledReportsInventory inventory) {
        inventories.add(inventory);
    }

    public void scheduleReport(String reportId) {
        scheduledReports.add(reportId);
    }

    public void cancelReport(String reportId) {
        scheduledReports.remove(reportId);
    }

    /**
     * Sends each scheduled report that an inventory can build; sent reports leave the schedule.
     */
    public void forceReportSend() {
        Iterator<String> ids = scheduledReports.iterator();
        while (ids.hasNext()) {
            String id = ids.next();
            for (IScheduledReportsInventory inventory : inventories) {
                IReportFactory factory = inventory.get(id);
                if (factory == null) {
                    continue;
                }
                try {
                    Report report = factory.generate();
                    if (report != null) {
                        int code = report.createRequest().send();
                        logger.info("report {0} sent: {1}", id, code);
                        if (code / 100 == 2) {
                            ids.remove();
                        }
                    }
                } catch (IOException e) {
                    logger.warning("report {0} not sent: {1}", id, e.getMessage());
                }
                break;
            }
        }
    }

    public void writeReportMetaData(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("apiKey").value(reportSettings.apiKey);
        writer.name("userId").value(reportIdCreator.getUniqueUserId());
        writer.name("version").value(VERSION);
        writer.name("country").value(getCountry());
        writer.endObject();
    }

    public DevTools getDevTools() {
        return new DevTools() {
            @Override
            public void clearVisitsTable() {
                getJedAIDb().delete(TABLE_POI, null, null);
            }

            @Override
            public void setLogLevel(JedAILogLevel logLevel) {
                LoggerRegistry.instance.level = logLevel;
            }

            @Override
            public void simulateCrash() {
                throw new IllegalStateException("simulated crash");
            }

            @Override
            public void simulateEvent(SimulatedVisitConfig.Builder config) {
                SimulatedVisitConfig visit = config.build();
                Point point = new Point(visit.getLatitude(), visit.getLongitude());
                long visitId = visit.getStartDate().getTime();
                eventRegistry.dispatch(new VisitEvent(visitId, visit.getStartDate().getTime(), point, null, true));
                eventRegistry.dispatch(new VisitEvent(visitId, visit.getEndDate().getTime(), point, null, false));
            }
        };
    }

    private static double distanceMeters(Point a, Point b) {
        return Utils.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), "K") * 1000;
    }

    private static long toLocal(long time) {
        return time + java.util.TimeZone.getDefault().getOffset(time);
    }

    static final class Database extends SQLiteOpenHelper {

        Database(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TripContract.CREATE_TABLE_31);
            db.execSQL(StatsContract.CREATE_TABLE_32);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + LocationHistoryContract.TABLE_NAME + " ("
                    + LocationHistoryContract._ID + " INTEGER PRIMARY KEY, "
                    + LocationHistoryContract.COLUMN_NAME_LOCATION_TIME + " INTEGER, "
                    + LocationHistoryContract.COLUMN_NAME_LOCATION_TIME_LOCAL + " INTEGER, "
                    + LocationHistoryContract.COLUMN_NAME_LOCATION_TIME_SINCE_BOOT + " INTEGER, "
                    + LocationHistoryContract.COLUMN_NAME_LATITUDE + " REAL, "
                    + LocationHistoryContract.COLUMN_NAME_LONGITUDE + " REAL, "
                    + LocationHistoryContract.COLUMN_NAME_ACCURACY + " REAL, "
                    + LocationHistoryContract.COLUMN_NAME_ALTITUDE + " REAL, "
                    + LocationHistoryContract.COLUMN_NAME_SPEED + " REAL, "
                    + LocationHistoryContract.COLUMN_NAME_BEARING + " REAL, "
                    + LocationHistoryContract.COLUMN_NAME_PROVIDER + " TEXT, "
                    + LocationHistoryContract.COLUMN_NAME_NETWORK_COUNTRY + " TEXT, "
                    + LocationHistoryContract.COLUMN_NAME_SIM_COUNTRY + " TEXT, "
                    + LocationHistoryContract.COLUMN_NAME_BAROMETER + " REAL, "
                    + LocationHistoryContract.COLUMN_NAME_DELTA_STEPS_COUNTED + " INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ActivityHistoryContract.TABLE_NAME + " ("
                    + ActivityHistoryContract._ID + " INTEGER PRIMARY KEY, "
                    + ActivityHistoryContract.COLUMN_NAME_START_TIMESTAMP + " INTEGER, "
                    + ActivityHistoryContract.COLUMN_NAME_START_TIMESTAMP_LOCAL + " INTEGER, "
                    + ActivityHistoryContract.COLUMN_NAME_STOP_TIMESTAMP + " INTEGER, "
                    + ActivityHistoryContract.COLUMN_NAME_STOP_TIMESTAMP_LOCAL + " INTEGER, "
                    + ActivityHistoryContract.COLUMN_NAME_ACTIVITY_TYPE + " INTEGER, "
                    + ActivityHistoryContract.COLUMN_NAME_START_LOCATION_ID + " INTEGER, "
                    + ActivityHistoryContract.COLUMN_NAME_STOP_LOCATION_ID + " INTEGER, "
                    + ActivityHistoryContract.COLUMN_NAME_CONFIDENCE + " INTEGER, "
                    + ActivityHistoryContract.COLUMN_NAME_VEHICLE_TYPE + " INTEGER, "
                    + ActivityHistoryContract.COLUMN_NAME_ROLE + " INTEGER, "
                    + ActivityHistoryContract.COLUMN_NAME_EXTENDED_INFO + " TEXT, "
                    + ActivityHistoryContract.COLUMN_NAME_CHANGED + " INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_POI
                    + " (_id INTEGER PRIMARY KEY, Name TEXT, Type TEXT, Latitude REAL, Longitude REAL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(TripContract.UPGRADE_TABLE);
            db.execSQL(StatsContract.UPGRADE_TABLE);
            onCreate(db);
        }
    }
}
