/*
 * Declares the data-access contract for meters, profiles, tracks and track points, plus a factory
 * that builds an implementation. Callers get an instance through Factory.get, which delegates to a
 * replaceable static Factory whose newForContext wraps the context's content resolver in
 * SpeedometerProviderUtilsImpl. Track-point iteration creates its Location objects through a
 * LocationFactory, so callers can choose the concrete Location type.
 */
package com.valnozo.core.content;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;

import java.util.Iterator;
import java.util.List;

public interface SpeedometerProviderUtils {
    /**
     * SpeedometerProvider registers its meters, profiles and locations URIs under this authority,
     * so changing it changes which URIs that provider matches.
     */
    public static final String AUTHORITY = "com.valnozo.speedometer";

    // METER/PROFILE
    // ---------------------------

    void deleteMeter(long id);

    void deleteProfile(long id);

    TripStatus getMeter(long id);

    Profile getProfile(long id);

    void updateMeter(TripStatus meter);

    void updateProfile(Profile profile);

    Uri insertMeter(TripStatus meter);

    Uri insertProfile(Profile profile);

    void deleteAllMeters();

    void deleteAllProfiles();

    Cursor getMeterCursor(String where, String[] args, String orderBy);

    Cursor getProfileCursor(String where, String[] args, String orderBy);

    List<TripStatus> getAllMeters();

    List<Profile> getAllProfiles();

    Profile getCurrentProfile();

    TripStatus getLastMeter();

    TripStatus createMeter(Cursor cursor);

    Profile createProfile(Cursor cursor);

    // TRACK
    // ------------------------------------

    void deleteTrack(long id);

    Track getTrack(long id);

    void updateTrack(Track track);

    Uri insertTrack(Track track);

    Cursor getTrackCursor(String where, String[] args, String orderBy);

    Track getLastTrack();

    List<Track> getAllTracks();

    void deleteAllTracks();

    Track createTrack(Cursor cursor);

    // TRACK POINT
    //--------------------------------------

    Uri insertTrackPoint(Location location, long trackId);

    int bulkInsertTrackPoint(Location[] locations, int cnt, long trackId);

    Location getLastValidTrackPoint(long trackId);

    Location getLastValidTrackPoint();

    long getFirstTrackPointId(long trackId);

    long getLastTrackPointId(long trackId);

    Cursor getTrackPointCursor(long trackId, long lastId, int limit, boolean needAccurate);

    Location createTrackPoint(Cursor cursor);

    LocationIterator getTrackPointLocationIterator(long trackId, long lastId, boolean needAccurate, LocationFactory locationFactory);

    interface LocationFactory {

        Location createLocation();

    }

    /**
     * Each call returns a new TrackPoint whose provider name is LocationManager.GPS_PROVIDER.
     */
    LocationFactory DEFAULT_LOCATION_FACTORY = new LocationFactory() {

        @Override
        public Location createLocation() {
            return new TrackPoint(LocationManager.GPS_PROVIDER);
        }

    };

    interface LocationIterator extends Iterator<Location> {

        long getLocationId();

        void close();

    }

    // Factory

    class Factory {

        /**
         * Static and non-final so that overrideInstance can swap it; the swap affects every later
         * get call in the process.
         */
        private static Factory instance = new Factory();

        /**
         * Builds a new implementation on each call rather than caching one per context.
         */
        public static SpeedometerProviderUtils get(Context context) {
            return instance.newForContext(context);
        }

        public static Factory getInstance() {
            return instance;
        }

        /**
         * Accepts any Factory, null included; after a null, get throws NullPointerException.
         */
        public static void overrideInstance(Factory factory) {
            instance = factory;
        }

        /**
         * Protected so a substitute Factory passed to overrideInstance can return a different
         * implementation.
         */
        protected SpeedometerProviderUtils newForContext(Context context) {
            return new SpeedometerProviderUtilsImpl(context.getContentResolver());
        }
    }
}
