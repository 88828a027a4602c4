/*
 * Represents one statistics record: a name, two timestamps, two index strings, and a value held in
 * string, decimal and integer form at once. A record is filled either by the full constructor or
 * by restore from a database cursor. toContentValues turns it back into a column map for writing,
 * and both methods cover the same eight fields. Equality compares every field, so two records
 * match only when all eight agree.
 */
package com.fenronor.jedai.common.stats;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

public class Stats {

    /**
     * Each constant carries a fixed text key returned by getValue, which differs in form from the
     * constant's name(), so text lookups must use getValue.
     */
    public enum Type{
        DRIVING_TIME_TODAY("DrivingTimeToday"),
        DRIVING_TIME_LAST_7_DAYS("DrivingTimeLast7Days"),
        DRIVING_TIME_OVERALL("DrivingTimeOverall"),
        DRIVING_DISTANCE_TODAY("DrivingDistanceToday"),
        DRIVING_DISTANCE_LAST_7_DAYS("DrivingDistanceLast7Days"),
        DRIVING_DISTANCE_OVERALL("DrivingDistanceOverall"),
        DRIVING_AVG_SPEED_TODAY("DrivingAvgSpeedToday"),
        DRIVING_AVG_SPEED_LAST_7_DAYS("DrivingAvgSpeedLast7Days"),
        DRIVING_AVG_SPEED_OVERALL("DrivingAvgSpeedOverall"),
        DRIVING_EVENTS_COUNT_TODAY("DrivingEventsCountToday"),
        DRIVING_EVENTS_COUNT_LAST_7_DAYS("DrivingEventsCountLast7Days"),
        DRIVING_EVENTS_COUNT_OVERALL("DrivingEventsCountOverall");

        private String type;

        Type(String type){
            this.type = type;
        }

        public String getValue(){
            return type;
        }
    }

    private String mName;
    private long mTimestamp;
    private long mTimestampLocal;
    private String mIndex1;
    private String mIndex2;
    private String mStringValue;
    private double mDecimalValue;
    private long mIntegerValue;

    /**
     * Leaves strings null and numbers zero until restore fills them.
     */
    public Stats(){}

    public Stats(String name, long timestamp, long timestampLocal, String index1, String index2, String stringValue, double decimalValue, long integerValue) {
        mName = name;
        mTimestamp = timestamp;
        mTimestampLocal = timestampLocal;
        mIndex1 = index1;
        mIndex2 = index2;
        mStringValue = stringValue;
        mDecimalValue = decimalValue;
        mIntegerValue = integerValue;
    }

    public String getName() {
        return mName;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getTimestampLocal() {
        return mTimestampLocal;
    }

    public String getIndex1() {
        return mIndex1;
    }

    public String getIndex2() {
        return mIndex2;
    }

    public String getStringValue() {
        return mStringValue;
    }

    public double getDecimalValue() {
        return mDecimalValue;
    }

    public long getIntegerValue() {
        return mIntegerValue;
    }

    /**
     * Reads columns by position, so the cursor must list name, timestamp, local timestamp, index1,
     * index2, string value, decimal value and integer value as indexes 0 to 7 in that order.
     */
    public void restore(Cursor cursor) {

        mName = cursor.getString(0);
        mTimestamp = cursor.getLong(1);
        mTimestampLocal = cursor.getLong(2);
        mIndex1 = cursor.getString(3);
        mIndex2 = cursor.getString(4);
        mStringValue = cursor.getString(5);
        mDecimalValue = cursor.getDouble(6);
        mIntegerValue = cursor.getLong(7);
    }

    /**
     * Keys are column names rather than positions, so unlike restore this map does not depend on
     * column order.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("Name", mName);
        values.put("Timestamp", mTimestamp);
        values.put("TimestampLocal", mTimestampLocal);
        values.put("Index1", mIndex1);
        values.put("Index2", mIndex2);
        values.put("StringValue", mStringValue);
        values.put("DecimalValue", mDecimalValue);
        values.put("IntegerValue", mIntegerValue);

        return values;
    }

    @Override
    public boolean equals(final Object o) {

        // TextUtils.equals treats two null strings as equal, so records with unset indexes still
        // match. Double.compare counts NaN equal to NaN but 0.0 unequal to -0.0.
        if (this == o) return true;
        // Exact class comparison means a subclass instance is never equal to a plain Stats, even
        // with identical fields.
        if (o == null || Stats.class != o.getClass()) return false;

        final Stats stats = (Stats) o;

        // Check the name
        if(!TextUtils.equals(mName, stats.getName())) {
            return false;
        }

        // Check the timestamp
        if (mTimestamp != stats.getTimestamp()) {
            return false;
        }

        // Check the timestampLocal
        if (mTimestampLocal != stats.getTimestampLocal()) {
            return false;
        }

        // Check the index1
        if(!TextUtils.equals(mIndex1, stats.getIndex1())) {
            return false;
        }

        // Check the index2
        if(!TextUtils.equals(mIndex2, stats.getIndex2())) {
            return false;
        }

        // Check the stringValue
        if(!TextUtils.equals(mStringValue, stats.getStringValue())) {
            return false;
        }

        // Check the decimalValue
        if (Double.compare(mDecimalValue, stats.getDecimalValue()) != 0) {
            return false;
        }

        // Check the integerValue
        if (mIntegerValue != stats.getIntegerValue()) {
            return false;
        }

        return true;
    }
}
