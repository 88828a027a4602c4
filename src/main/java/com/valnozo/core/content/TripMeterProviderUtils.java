/*
 * Declares the meter operations on TripStatus rows, plus a replaceable factory that hands out
 * implementations for a Context. Factory.get asks the currently installed Factory for an instance;
 * by default that is a new TripMeterProviderUtilsImpl built around the context's ContentResolver.
 */
package com.valnozo.core.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public interface TripMeterProviderUtils {
    static final String AUTHORITY = "com.valnozo.speedometer";

    public TripStatus createMeter(Cursor cursor);

    public void deleteAllMeters();
    
    public void deleteMeter(long meterId);

	public List<TripStatus> getAllMeters();

    public TripStatus getMeter(long meterId);

    public Cursor getMeterCursor(String where, String[] selectionArgs, String sortOrder);

    public Uri insertMeter(TripStatus meter);

    public void updateMeter(TripStatus meter);

    /**
     * A factory for getting {@link TripMeterProviderUtils}. The instance can be overridden.
     */
    public static class Factory {
        /**
         * overrideInstance swaps out this shared instance, and every later get call goes through
         * the replacement.
         */
        private static Factory instance = new Factory();

        public static Factory getInstance() {
            return instance;
        }

        public static void overrideInstance(Factory instance) {
            Factory.instance = instance;
        }

        /**
         * Each call builds a fresh object; nothing is cached between calls.
         */
        public static TripMeterProviderUtils get(Context context) {
            return getInstance().newForContext(context);
        }

        /**
         * Subclasses installed through overrideInstance override this method to supply a different
         * implementation.
         */
        protected TripMeterProviderUtils newForContext(Context context) {
            return new TripMeterProviderUtilsImpl(context.getContentResolver());
        }
    }
}
